/*
 * Narrows each batch of PTY commands to its history appends before forwarding it to the wrapped
 * collector.
 */
package fleet.workspace.debug

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.FlowCollector

internal class PtyCommandFilterCollector(
  private val collector: FlowCollector<List<PtyCommand.AppendHistory>>,
) : FlowCollector<List<PtyCommand>> {
  /**
   * Order within a batch is kept, because filterIsInstance preserves element order.
   */
  override suspend fun emit(value: List<PtyCommand>) {
    // Other commands are dropped, empty lists still emitted.
    val terminalCommands = value.filterIsInstance<PtyCommand.AppendHistory>()
    collector.emit(terminalCommands)
  }
}

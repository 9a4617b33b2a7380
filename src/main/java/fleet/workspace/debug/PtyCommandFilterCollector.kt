package fleet.workspace.debug

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.FlowCollector

internal class PtyCommandFilterCollector<T>(
  private val collector: FlowCollector<List<PtyCommand.AppendHistory>>,
) : FlowCollector<T> {
  override suspend fun emit(value: T) {
    // Throws ClassCastException on non-list values; other commands are dropped, empty lists still
    // emitted.
    val terminalCommands = (value as List<*>).filterIsInstance<PtyCommand.AppendHistory>()
    collector.emit(terminalCommands)
  }
}

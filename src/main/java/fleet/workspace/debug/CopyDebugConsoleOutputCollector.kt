/*
 * Forwards each terminal history command in a batch, in order, as output to the copy-output
 * entity's session. An empty batch sends nothing.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugConsoleCopyOutputEntity
import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.FlowCollector

internal class CopyDebugConsoleOutputCollector(
  private val copyOutputEntity: DebugConsoleCopyOutputEntity,
) : FlowCollector<List<PtyCommand.AppendHistory>> {
  override suspend fun emit(terminalCommands: List<PtyCommand.AppendHistory>) =
    terminalCommands.forEach { copyOutputEntity.sessionEntity.sendOutput(it) }
}

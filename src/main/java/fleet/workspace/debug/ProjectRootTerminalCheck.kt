/*
 * Checks whether the debug backend reports a terminal status for one shared project root. A
 * missing status counts as not terminal.
 */
package fleet.workspace.debug

import fleet.api.isTerminal
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.status
import fleet.common.topology.Service
import fleet.protocol.debug.DebugBackendApi

internal class ProjectRootTerminalCheck(
  private val debugApi: Service<DebugBackendApi>,
  private val root: SharedProjectRootEntity,
) : () -> Boolean {
  override fun invoke(): Boolean = debugApi.provider.status(root)?.isTerminal() == true
}

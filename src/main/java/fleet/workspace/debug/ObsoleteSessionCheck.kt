/*
 * Treats a debug session as obsolete once its parent's status is terminal.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.isTerminal

internal class ObsoleteSessionCheck(private val debugSessionEntity: DebugSessionEntity) : () -> Boolean {
  override fun invoke(): Boolean {
    return debugSessionEntity.parent.status.isTerminal()
  }
}

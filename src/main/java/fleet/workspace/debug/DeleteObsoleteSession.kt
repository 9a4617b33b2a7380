/*
 * Change callback that deletes the given debug session entity inside a shared change scope.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugSessionEntity
import fleet.kernel.shared

internal class DeleteObsoleteSession(private val debugSessionEntity: DebugSessionEntity): (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      debugSessionEntity.delete()
    }
  }
}

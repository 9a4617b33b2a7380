/*
 * Replaces the variable bound to a debug watch inside a shared change, giving the new variable the
 * next free index in its frame and storing the given children sync state.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.entities
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugVariableEntity
import fleet.kernel.shared
import fleet.protocol.debug.DebugVariable

internal class BoundDebugWatchUpdate(
  private val boundDebugWatchEntity: BoundDebugWatchEntity,
  private val frame: DebugStackFrameEntity,
  private val variable: DebugVariable,
  private val syncState: ChildrenSyncState
) : (ChangeScope) -> Unit {
  override fun invoke(changeScope: ChangeScope) {
    changeScope.shared {
      // Deleted before the index scan, so the old variable's index no longer counts toward the
      // maximum; nothing is deleted when no variable is bound.
      boundDebugWatchEntity.variable?.delete()

      // The new index is the frame's highest index plus one: indices 0 and 3 give 4, and an empty
      // frame gives 1.
      val index = entities(DebugVariableEntity.FrameAttr, frame).maxOfOrNull { it.index } ?: 0
      set(boundDebugWatchEntity,
          BoundDebugWatchEntity.VariableAttr,
          DebugVariableEntity(this,
                              index + 1,
                              frame,
                              variable)
      )
      set(boundDebugWatchEntity, DebugEntity.childrenSyncStateAttr, syncState)
    }
  }
}

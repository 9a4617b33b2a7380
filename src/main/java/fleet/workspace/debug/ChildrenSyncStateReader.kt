/*
 * Function object that reads a bound debug watch's current children sync state on each call.
 */
package fleet.workspace.debug

import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState

internal class ChildrenSyncStateReader(private val boundDebugWatchEntity: BoundDebugWatchEntity) : () -> ChildrenSyncState {
  override fun invoke(): ChildrenSyncState {
    return boundDebugWatchEntity.childrenSyncState
  }
}

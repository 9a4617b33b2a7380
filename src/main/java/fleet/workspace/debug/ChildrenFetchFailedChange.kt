/*
 * Builds a change that records a failed children fetch on a debug entity.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugEntity

internal fun childrenFetchFailedChange(
  debugEntity: DebugEntity,
  message: String?,
): ChangeScope.() -> Unit {
  // A null message is stored as an empty string.
  return {
    set(debugEntity, DebugEntity.childrenSyncStateAttr, ChildrenSyncState.FetchFailed(message ?: ""))
  }
}

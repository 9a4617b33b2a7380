/*
 * Stateless predicate that is true only for the Fetching children sync state.
 */
package fleet.workspace.debug

import fleet.common.debug.ChildrenSyncState

internal object IsFetchingChildren : (ChildrenSyncState) -> Boolean {
  override fun invoke(syncState: ChildrenSyncState): Boolean {
    return syncState == ChildrenSyncState.Fetching
  }
}

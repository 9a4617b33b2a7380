/*
 * Predicate that accepts only the session's own project root, or every root when the session has
 * no root set.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugSessionEntity
import fleet.common.fs.SharedProjectRootEntity

internal class DebugSessionRootFilter(private val debugSessionEntity: DebugSessionEntity) : (SharedProjectRootEntity) -> Boolean {
  override fun invoke(sharedProjectRootEntity: SharedProjectRootEntity): Boolean {
    return debugSessionEntity.projectRoot?.run { sharedProjectRootEntity == this } ?: true
  }
}

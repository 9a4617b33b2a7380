/*
 * Predicate that accepts a shared project root only when it is active.
 */
package fleet.workspace.debug

import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.isActive

internal object ActiveSharedProjectRootFilter : (SharedProjectRootEntity) -> Boolean {
  override fun invoke(root: SharedProjectRootEntity): Boolean = root.isActive
}

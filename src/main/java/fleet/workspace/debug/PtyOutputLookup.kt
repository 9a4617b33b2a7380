package fleet.workspace.debug

import fleet.common.debug.v2.DebugSessionParentEntity
import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID

internal class PtyOutputLookup(private val parent: DebugSessionParentEntity) : () -> Any? {
  /**
   * The cast throws ClassCastException for parents that are not LaunchStepEntityWrapper; only the
   * first matching state counts.
   */
  private fun findPtyOutput(): UID? = EntityWithLazyLaunchEntityRef
    .byLaunchId((parent as LaunchStepEntityWrapper).launchStepEntity.launchUid)
    .filterIsInstance<PtyOutputStateEntity>()
    .firstOrNull()?.ptyOutput

  /**
   * Null while the launch has no pty output state.
   */
  override fun invoke(): Any? = findPtyOutput()?.let { PtyOutput(it) }
}

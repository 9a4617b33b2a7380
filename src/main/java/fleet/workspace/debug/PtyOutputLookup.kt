/*
 * Resolves a launch step's PTY output by looking up entities with the step's launch UID, keeping
 * the PtyOutputStateEntity ones, and wrapping the first one's ptyOutput UID in a PtyOutput.
 */
package fleet.workspace.debug

import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.run.api.v2.internal.EntityWithLazyLaunchEntityRef
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID

internal class PtyOutputLookup(private val parent: LaunchStepEntityWrapper) : () -> PtyOutput? {
  /**
   * Only the first matching state counts.
   */
  private fun findPtyOutput(): UID? = EntityWithLazyLaunchEntityRef
    .byLaunchId(parent.launchStepEntity.launchUid)
    .filterIsInstance<PtyOutputStateEntity>()
    .firstOrNull()?.ptyOutput

  /**
   * Yields null when no UID is found, and repeats the lookup on every call.
   */
  override fun invoke(): PtyOutput? = findPtyOutput()?.let { PtyOutput(it) }
}

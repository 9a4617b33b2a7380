// Stand-in for the host IDE's newer run model: a launch's pty output state, and attaching to a pty output.
package fleet.common.run.api.v2.internal

import com.jetbrains.rhizomedb.*
import fleet.common.run.api.PtyCommand
import fleet.common.topology.ApiDescriptor
import fleet.navigation.common.api.PtyOutput
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

/** An entity that names its launch by id. */
interface EntityWithLazyLaunchEntityRef : Entity {
  val launchId: UID

  companion object {
    fun byLaunchId(launchId: UID): List<EntityWithLazyLaunchEntityRef> = PtyOutputStateEntity.all().filter { it.launchId == launchId }
  }
}

data class PtyOutputStateEntity(override val eid: EID) : EntityWithLazyLaunchEntityRef {
  companion object : EntityType<PtyOutputStateEntity>(PtyOutputStateEntity::class, ::PtyOutputStateEntity) {
    val LaunchIdAttr = requiredTransient<UID>("launchId")
    val PtyOutputAttr = requiredTransient<UID>("ptyOutput")
  }

  override val launchId: UID by LaunchIdAttr
  val ptyOutput: UID by PtyOutputAttr
}

/** Attaches to a pty output: from the offset-th batch of commands on. */
interface AttachApiV2 {
  fun attach(ptyOutput: PtyOutput, input: Flow<String>, offset: Long): Flow<List<PtyCommand>>

  companion object : ApiDescriptor<AttachApiV2>(AttachApiV2::class)
}

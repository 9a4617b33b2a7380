// Stand-in for the host IDE's parents of a debug session: ad-hoc, a launch step, or a run node.
package fleet.common.debug.v2

import com.jetbrains.rhizomedb.*
import fleet.common.run.api.*

sealed interface DebugSessionParentEntity : Entity {
  companion object : Mixin<DebugSessionParentEntity>() {
    val StatusAttr = requiredTransient<RunStatus>("status")
  }

  val status: RunStatus get() = this[StatusAttr]
}

data class AdhocDebugSessionEntity(override val eid: EID) : DebugSessionParentEntity {
  companion object : EntityType<AdhocDebugSessionEntity>(AdhocDebugSessionEntity::class, ::AdhocDebugSessionEntity)
}

data class LaunchStepEntityWrapper(override val eid: EID) : DebugSessionParentEntity {
  companion object : EntityType<LaunchStepEntityWrapper>(LaunchStepEntityWrapper::class, ::LaunchStepEntityWrapper) {
    val LaunchStepAttr = requiredRef<LaunchStepEntity>("launchStep")
  }

  val launchStepEntity: LaunchStepEntity by LaunchStepAttr
}

data class RunNodeEntityWrapper(override val eid: EID) : DebugSessionParentEntity {
  companion object : EntityType<RunNodeEntityWrapper>(RunNodeEntityWrapper::class, ::RunNodeEntityWrapper) {
    val RunNodeAttr = requiredRef<RunNodeEntity>("runNode")
  }

  val runNodeEntity: RunNodeEntity by RunNodeAttr
}

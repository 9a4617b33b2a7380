// Stand-in for the host IDE's parents of a debug session: ad-hoc, a launch step, or a run node.
package fleet.common.debug.v2

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.Mixin
import com.jetbrains.rhizomedb.get
import fleet.common.run.api.LaunchStepEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.RunStatus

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

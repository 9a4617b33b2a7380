// Stand-in for the host IDE's run model: run status, run nodes and launch steps, pty commands, debug support of roots.
package fleet.common.run.api

import com.jetbrains.rhizomedb.*
import fleet.api.exec.Line
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.ApiDescriptor
import fleet.protocol.run.TaskType
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

enum class RunStatus { Running, Finished }

fun RunStatus.isTerminal() = this == RunStatus.Finished

data class RunNodeEntity(override val eid: EID) : Entity {
  companion object : EntityType<RunNodeEntity>(RunNodeEntity::class, ::RunNodeEntity)
}

data class LaunchStepEntity(override val eid: EID) : Entity {
  companion object : EntityType<LaunchStepEntity>(LaunchStepEntity::class, ::LaunchStepEntity) {
    val LaunchUidAttr = requiredTransient<UID>("launchUid")
  }

  val launchUid: UID by LaunchUidAttr
}

sealed interface PtyCommand {
  data class AppendHistory(val line: Line, val timestamp: Long, val lastTimestamp: Long) : PtyCommand
  data object Clear : PtyCommand
}

/** Attaches to a run node's pty: from the offset-th batch of commands on. */
interface AttachApi {
  fun attach(runNodeUid: UID, input: Flow<String>, offset: Long): Flow<List<PtyCommand>>

  companion object : ApiDescriptor<AttachApi>(AttachApi::class)
}

sealed interface DebugAvailability {
  data object Available : DebugAvailability
  data object NotAvailable : DebugAvailability
  data class NotReady(val reason: String) : DebugAvailability
}

data class DebugSupportEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugSupportEntity>(DebugSupportEntity::class, ::DebugSupportEntity) {
    val TypeAttr = requiredTransient<TaskType>("type")
  }

  val type: TaskType by TypeAttr
}

data class SharedProjectRootDebugCapabilities(override val eid: EID) : Entity {
  companion object : EntityType<SharedProjectRootDebugCapabilities>(SharedProjectRootDebugCapabilities::class, ::SharedProjectRootDebugCapabilities) {
    val SharedProjectRootAttr = requiredRef<SharedProjectRootEntity>("sharedProjectRoot")
    val DebugAvailabilityAttr = requiredTransient<DebugAvailability>("debugAvailability")
    val SupportedRunTaskTypesAttr = requiredTransient<Set<TaskType>>("supportedRunTaskTypes")
  }

  val debugAvailability: DebugAvailability by DebugAvailabilityAttr
  val supportedRunTaskTypes: Set<TaskType> by SupportedRunTaskTypesAttr
}

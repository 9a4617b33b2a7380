// Stand-in for the host IDE's debug model: sessions and what a suspension shows, watches, and the workspace's debug API.
package fleet.common.debug

import com.jetbrains.rhizomedb.*
import fleet.common.debug.v2.DebugSessionParentEntity
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.PtyCommand
import fleet.common.topology.*
import fleet.protocol.debug.*
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow

sealed interface ChildrenSyncState {
  data object NotFetched : ChildrenSyncState
  data object Fetching : ChildrenSyncState
  data object Fetched : ChildrenSyncState
  data class FetchFailed(val message: String) : ChildrenSyncState
}

interface DebugEntity : Entity {
  companion object : Mixin<DebugEntity>() {
    val childrenSyncStateAttr = optionalTransient<ChildrenSyncState>("childrenSyncState")
    val ErrorMessageAttr = optionalTransient<String>("errorMessage")
  }

  val childrenSyncState: ChildrenSyncState get() = this[childrenSyncStateAttr] ?: ChildrenSyncState.NotFetched
  var errorMessage: String?
    get() = this[ErrorMessageAttr]
    set(value) = ChangeScope.set(this, ErrorMessageAttr, value)
}

data class DebugSessionEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugSessionEntity>(DebugSessionEntity::class, ::DebugSessionEntity) {
    val DebugSessionIdAttr = requiredTransient<DebugSessionId>("debugSessionId")
    val DebuggerIdAttr = requiredTransient<String>("debuggerId")
    val ProjectRootAttr = optionalRef<SharedProjectRootEntity>("projectRoot")
    val ParentAttr = requiredRef<DebugSessionParentEntity>("parent")
    val ConnectedAttr = optionalTransient<Boolean>("connected")
  }

  val debugSessionId: DebugSessionId by DebugSessionIdAttr
  val debuggerId: String by DebuggerIdAttr
  val projectRoot: SharedProjectRootEntity? by ProjectRootAttr
  val parent: DebugSessionParentEntity by ParentAttr
  val connected: Boolean get() = this[ConnectedAttr] == true

  fun markConnected() = ChangeScope.set(this, ConnectedAttr, true)
}

fun DebugSessionId.getDebugSessionEntity(): DebugSessionEntity? = entity(DebugSessionEntity.DebugSessionIdAttr, this)

data class DebugSuspensionEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugSuspensionEntity>(DebugSuspensionEntity::class, ::DebugSuspensionEntity) {
    val SessionAttr = requiredRef<DebugSessionEntity>("session", RefFlags.UNIQUE)
    val SuspensionIdAttr = requiredTransient<String>("suspensionId")
    val BackendAttr = requiredTransient<Service<DebugBackendApi>>("backend")
  }

  val suspensionId: String by SuspensionIdAttr
  val backend: Service<DebugBackendApi> by BackendAttr
}

fun ChangeScope.DebugSuspensionEntity(event: DebugSessionState.Suspended,
                                      session: DebugSessionEntity,
                                      backend: Service<DebugBackendApi>) = new(DebugSuspensionEntity) {
  it[DebugSuspensionEntity.SessionAttr] = session
  it[DebugSuspensionEntity.SuspensionIdAttr] = event.suspensionId
  it[DebugSuspensionEntity.BackendAttr] = backend
}

/**
 * Several suspensions may reference one session here, since UNIQUE is unenforced, and the earliest
 * created is returned; the library allows only one.
 */
val DebugSessionEntity.suspension: DebugSuspensionEntity? get() = entity(DebugSuspensionEntity.SessionAttr, this)

data class DebugStackEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugStackEntity>(DebugStackEntity::class, ::DebugStackEntity) {
    val SuspensionAttr = requiredRef<DebugSuspensionEntity>("suspension")
    val StackAttr = requiredTransient<DebugStack>("stack")
  }

  val suspension: DebugSuspensionEntity by SuspensionAttr
  val stack: DebugStack by StackAttr
}

data class DebugStackFrameEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugStackFrameEntity>(DebugStackFrameEntity::class, ::DebugStackFrameEntity) {
    val StackAttr = requiredRef<DebugStackEntity>("stack")
    val StackFrameAttr = requiredTransient<DebugStackFrame>("stackFrame")
  }

  val stack: DebugStackEntity by StackAttr
  val stackFrame: DebugStackFrame by StackFrameAttr
}

data class DebugVariableEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugVariableEntity>(DebugVariableEntity::class, ::DebugVariableEntity) {
    val FrameAttr = requiredRef<DebugStackFrameEntity>("frame")
    val ParentAttr = optionalRef<DebugVariableEntity>("parent")
    val IndexAttr = requiredTransient<Int>("index")
    val VariableAttr = requiredTransient<DebugVariable>("variable")
  }

  val frame: DebugStackFrameEntity by FrameAttr
  val parent: DebugVariableEntity? by ParentAttr
  val index: Int by IndexAttr
  val variable: DebugVariable by VariableAttr
}

fun DebugVariableEntity(changeScope: ChangeScope,
                        index: Int,
                        frame: DebugStackFrameEntity,
                        variable: DebugVariable,
                        parent: DebugVariableEntity? = null) = changeScope.run {
  new(DebugVariableEntity) {
    it[DebugVariableEntity.FrameAttr] = frame
    it[DebugVariableEntity.ParentAttr] = parent
    it[DebugVariableEntity.IndexAttr] = index
    it[DebugVariableEntity.VariableAttr] = variable
  }
}

/** A variable's new state, as the backend reported it. */
data class DebugVariableUpdateEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugVariableUpdateEntity>(DebugVariableUpdateEntity::class, ::DebugVariableUpdateEntity) {
    val SuspensionAttr = requiredRef<DebugSuspensionEntity>("suspension")
    val VariableAttr = requiredTransient<DebugVariable>("variable")
  }

  val suspension: DebugSuspensionEntity by SuspensionAttr
  val variable: DebugVariable by VariableAttr
}

/** A client's request for a variable's full value. */
data class DebugVariableEntityFetchAction(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugVariableEntityFetchAction>(DebugVariableEntityFetchAction::class, ::DebugVariableEntityFetchAction) {
    val DebugVariableEntityAttr = requiredRef<DebugVariableEntity>("debugVariableEntity")
    val ResultAttr = optionalTransient<String>("result")
  }

  val debugVariableEntity: DebugVariableEntity by DebugVariableEntityAttr
  val result: String? by ResultAttr
}

/** A client's request to set a variable's value. */
data class DebugVariableEntityAction(override val eid: EID) : DebugEntity {
  companion object : EntityType<DebugVariableEntityAction>(DebugVariableEntityAction::class, ::DebugVariableEntityAction) {
    val DebugVariableEntityAttr = requiredRef<DebugVariableEntity>("debugVariableEntity")
    val ValueAttr = requiredTransient<String>("value")
    val ResultAttr = optionalTransient<String>("result")
  }

  val debugVariableEntity: DebugVariableEntity by DebugVariableEntityAttr
  val value: String by ValueAttr
  val result: String? by ResultAttr
}

data class DebugWatchEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugWatchEntity>(DebugWatchEntity::class, ::DebugWatchEntity) {
    val BackendAttr = requiredTransient<Service<DebugBackendApi>>("backend")
    val ExpressionIdAttr = requiredTransient<String>("expressionId")
    val DebuggerIdAttr = requiredTransient<String>("debuggerId")
    val expressionAttr = optionalTransient<String>("expression")
    /** A document whose text is to become the watch's expression. */
    val documentForSyncAttr = optionalRef<DocumentEntity>("documentForSync")
  }

  val backend: Service<DebugBackendApi> by BackendAttr
  val expressionId: String by ExpressionIdAttr
  val debuggerId: String by DebuggerIdAttr
  val expression: String? by expressionAttr
  val documentForSync: DocumentEntity? by documentForSyncAttr
}

/** A watch shown in a frame. */
data class BoundDebugWatchEntity(override val eid: EID) : DebugEntity {
  companion object : EntityType<BoundDebugWatchEntity>(BoundDebugWatchEntity::class, ::BoundDebugWatchEntity) {
    val debugWatchEntityAttr = requiredRef<DebugWatchEntity>("debugWatchEntity")
    val FrameAttr = requiredRef<DebugStackFrameEntity>("frame")
    val VariableAttr = optionalRef<DebugVariableEntity>("variable")
  }

  val debugWatchEntity: DebugWatchEntity by debugWatchEntityAttr
  val frame: DebugStackFrameEntity by FrameAttr
  val variable: DebugVariableEntity? by VariableAttr
}

data class DebugConsoleCopyOutputEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugConsoleCopyOutputEntity>(DebugConsoleCopyOutputEntity::class, ::DebugConsoleCopyOutputEntity) {
    val SessionEntityAttr = requiredRef<DebugSessionEntity>("sessionEntity")
  }

  val sessionEntity: DebugSessionEntity by SessionEntityAttr
}

interface DebugWorkspaceApi {
  suspend fun connectToSession(debugSessionId: DebugSessionId, commandsChannel: ReceiveChannel<DebugSessionCommand>)
  suspend fun attachToConsoleOutput(debugSessionId: DebugSessionId, lastTimestamp: Long): Flow<PtyCommand.AppendHistory>

  companion object : ApiDescriptor<DebugWorkspaceApi>(DebugWorkspaceApi::class)
}

// Stand-in for the debug backends' protocol.
package fleet.protocol.debug

import fleet.api.*
import fleet.common.topology.ApiDescriptor
import fleet.util.UID
import kotlinx.coroutines.flow.Flow

data class DebugSessionId(val id: String)

typealias DebugBreakpointId = String

data class DebugQueryFailure(val message: String)

sealed interface DebugSessionCommand {
  data object Resume : DebugSessionCommand
  data object Stop : DebugSessionCommand
}

sealed interface DebugSessionState {
  data class Suspended(val suspensionId: String) : DebugSessionState
  data object Running : DebugSessionState
}

/** A flow that the other side of a call serves. */
class RemoteFlow<T>(private val flow: Flow<T>) {
  fun toFlow() = flow
}

interface FleetBreakpoint {
  val id: DebugBreakpointId
}

/** line counts from 0. */
data class LineBreakpoint(override val id: DebugBreakpointId, val file: String, val line: Int) : FleetBreakpoint

data class DebugStack(val id: String, val name: String)

data class DebugStackFrame(val id: String, val name: String)

data class DebugVariable(val id: String, val name: String, val value: String)

interface DebugBackendApi {
  fun getSupportedDebuggers(): Flow<Set<String>>
  suspend fun startSession(id: DebugSessionId, debuggerId: String, projectRootId: ProjectRootId): RpcResult<Unit, DebugQueryFailure>
  suspend fun connectToSession(id: DebugSessionId, commands: Flow<DebugSessionCommand>): RpcResult<RemoteFlow<DebugSessionState>, DebugQueryFailure>
  suspend fun addBreakpoint(breakpoint: FleetBreakpoint)
  suspend fun removeBreakpoint(id: DebugBreakpointId)
  suspend fun getStacks(suspensionId: String): RpcResult<List<DebugStack>, DebugQueryFailure>
  suspend fun getStackFrames(stackId: String): RpcResult<List<DebugStackFrame>, DebugQueryFailure>
  /** The variables of a frame, or the children of a variable. */
  suspend fun getVariables(parentId: String): RpcResult<List<DebugVariable>, DebugQueryFailure>
  fun getVariableUpdates(suspensionId: String): Flow<DebugVariable>
  suspend fun getFullValue(variableId: String): RpcResult<String, DebugQueryFailure>
  suspend fun setValue(variableId: String, value: String): RpcResult<String, DebugQueryFailure>
  suspend fun createOrUpdateExpression(expressionId: String, documentUid: UID, debuggerId: String)
  suspend fun removeExpression(expressionId: String)
  suspend fun evaluate(expressionId: String, frameId: String): RpcResult<DebugVariable, DebugQueryFailure>

  companion object : ApiDescriptor<DebugBackendApi>(DebugBackendApi::class)
}

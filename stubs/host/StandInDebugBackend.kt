// Stand-in for a debug backend: keeps the state its caller gives it (debuggers, the suspended program's stacks,
// frames and variables) and what the plug-in sends it (sessions, breakpoints, watch expressions), and answers from it.
package host

import andel.text.charSequence
import fleet.api.*
import fleet.common.document.DocumentEntity
import fleet.protocol.debug.*
import fleet.util.UID
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.*
import kotlinx.coroutines.launch

class StandInDebugBackend : DebugBackendApi {
  val supportedDebuggers = MutableStateFlow(emptySet<String>())
  /** Set, startSession fails with it, as a backend whose debugger can't start. */
  var startError: String? = null
  val sessions = mutableMapOf<DebugSessionId, Channel<DebugSessionState>>()
  val breakpoints = mutableMapOf<DebugBreakpointId, FleetBreakpoint>()
  val expressions = mutableMapOf<String, String>()
  /** The suspended program: stacks by suspension id, frames by stack id, variables by frame or parent variable id. */
  val stacks = mutableMapOf<String, List<DebugStack>>()
  val frames = mutableMapOf<String, List<DebugStackFrame>>()
  val variables = mutableMapOf<String, List<DebugVariable>>()
  private val updates = MutableSharedFlow<DebugVariable>(extraBufferCapacity = 64)

  fun suspend(sessionId: DebugSessionId, suspensionId: String) {
    sessions.getValue(sessionId).trySend(DebugSessionState.Suspended(suspensionId))
  }

  private fun failure(message: String) = RpcResult.Failure(DebugQueryFailure(message))

  private fun <T> Map<String, T>.answer(id: String) = get(id)?.let { RpcResult.Success(it) } ?: failure("unknown id $id")

  private fun variable(id: String) = variables.values.flatten().firstOrNull { it.id == id }

  override fun getSupportedDebuggers(): Flow<Set<String>> = supportedDebuggers

  override suspend fun startSession(id: DebugSessionId, debuggerId: String, projectRootId: ProjectRootId): RpcResult<Unit, DebugQueryFailure> {
    startError?.let { return failure(it) }
    if (debuggerId !in supportedDebuggers.value) return failure("debugger $debuggerId is not supported")
    sessions[id] = Channel(Channel.UNLIMITED)
    return RpcResult.Success(Unit)
  }

  /** Resume makes the session run; Stop ends it, and so its events. */
  override suspend fun connectToSession(id: DebugSessionId,
                                        commands: Flow<DebugSessionCommand>): RpcResult<RemoteFlow<DebugSessionState>, DebugQueryFailure> {
    val events = sessions[id] ?: return failure("unknown session $id")
    return RpcResult.Success(RemoteFlow(channelFlow {
      val commandsJob = launch {
        commands.collect { command ->
          when (command) {
            DebugSessionCommand.Resume -> events.send(DebugSessionState.Running)
            DebugSessionCommand.Stop -> events.close()
          }
        }
      }
      for (event in events) send(event)
      commandsJob.cancel()
    }))
  }

  override suspend fun addBreakpoint(breakpoint: FleetBreakpoint) {
    breakpoints[breakpoint.id] = breakpoint
  }

  override suspend fun removeBreakpoint(id: DebugBreakpointId) {
    breakpoints.remove(id)
  }

  override suspend fun getStacks(suspensionId: String) = stacks.answer(suspensionId)

  override suspend fun getStackFrames(stackId: String) = frames.answer(stackId)

  override suspend fun getVariables(parentId: String) = variables.answer(parentId)

  override fun getVariableUpdates(suspensionId: String): Flow<DebugVariable> = updates

  override suspend fun getFullValue(variableId: String) = variable(variableId)?.let { RpcResult.Success(it.value) } ?: failure("unknown id $variableId")

  /** Changes the program's state; the new variable is reported as an update. */
  override suspend fun setValue(variableId: String, value: String): RpcResult<String, DebugQueryFailure> {
    val old = variable(variableId) ?: return failure("unknown id $variableId")
    val new = old.copy(value = value)
    variables.replaceAll { _, list -> list.map { if (it == old) new else it } }
    updates.emit(new)
    return RpcResult.Success(value)
  }

  override suspend fun createOrUpdateExpression(expressionId: String, documentUid: UID, debuggerId: String) {
    expressions[expressionId] = charSequence(DocumentEntity.all().single { it.uid == documentUid }.text.view()).toString()
  }

  override suspend fun removeExpression(expressionId: String) {
    expressions.remove(expressionId)
  }

  override suspend fun evaluate(expressionId: String, frameId: String): RpcResult<DebugVariable, DebugQueryFailure> {
    val expression = expressions[expressionId] ?: return failure("unknown expression $expressionId")
    return variables[frameId]?.firstOrNull { it.name == expression }?.let { RpcResult.Success(it) }
           ?: failure("cannot evaluate '$expression'")
  }
}

/*
 * Runs the client side of debugging as long-lived workers that react to entities in the reactive
 * database, call a DebugBackendApi service, and write the results back inside change transactions.
 * Data flows downward. A Suspended event creates a suspension, whose worker fetches stacks; each
 * new stack triggers a fetch of its frames, and each frame triggers a fetch of its variables,
 * while variable children and watches are fetched only when their sync state becomes Fetching.
 * Backend query failures are recorded on the entity as an error message or a FetchFailed state
 * instead of being thrown. Breakpoints are anchored to document offsets, moved when their line
 * shifts, and pushed to each backend once its project root is usable. Sessions are started,
 * connected through a command channel, and deleted when the connection ends.
 */
package fleet.workspace.debug

import andel.text.textLines

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.entities

import fleet.api.ProjectRootId
import fleet.api.ProjectRootStatus
import fleet.api.ProjectRootStatus.Configuring
import fleet.api.ProjectRootStatus.Failed
import fleet.api.ProjectRootStatus.Ignored
import fleet.api.ProjectRootStatus.Opening
import fleet.api.ProjectRootStatus.Ready
import fleet.api.RpcResult
import fleet.api.errorOrNull
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugConsoleCopyOutputEntity
import fleet.common.debug.DebugEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.common.debug.DebugVariableEntityFetchAction
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.isDumbAwareDebugEnabled
import fleet.common.debug.suspension
import fleet.common.debug.v2.AdhocDebugSessionEntity
import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.document.DocumentFileEntity
import fleet.common.document.OffsetAnchor
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.launchOnEachProjectService
import fleet.common.fs.projectServices
import fleet.common.fs.status
import fleet.common.run.api.AttachApi
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.common.run.api.v2.internal.AttachApiV2
import fleet.common.topology.Service
import fleet.common.topology.ServiceProviderEntity
import fleet.common.topology.all
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.deprecatedUid
import fleet.kernel.launchOnEachEntity
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.rete.each
import fleet.kernel.rete.collect
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.filter
import fleet.kernel.rete.first
import fleet.kernel.rete.flatMap
import fleet.kernel.rete.launchOnEach
import fleet.kernel.rete.map
import fleet.kernel.rete.mapNotNull
import fleet.kernel.rete.query
import fleet.kernel.saga
import fleet.kernel.shared
import fleet.kernel.waitFor
import fleet.kernel.waitForNotNull
import fleet.kernel.waitForNotNullWithTimeout
import fleet.kernel.waitForNotNullWithTimeoutOrNull
import fleet.kernel.withEntities
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.DebugBreakpointId
import fleet.protocol.debug.DebugQueryFailure
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId
import fleet.protocol.debug.DebugSessionState
import fleet.protocol.debug.FleetBreakpoint
import fleet.protocol.debug.LineBreakpoint
import fleet.protocol.run.TaskType
import fleet.rpc.client.durable
import fleet.util.UID
import fleet.util.async.catching
import fleet.util.logging.KLogger

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * Created on first use through debugWorkerLogger, so every worker in this package logs under the
 * same category.
 */
internal val logger: KLogger by lazy {
    debugWorkerLogger()
}

/**
 * One coroutine per suspension entity: the stacks are fetched once per suspension, and the work is
 * wrapped in the client's durable RPC block.
 */
internal suspend fun fetchStacks() {
    launchOnEachEntity(DebugSuspensionEntity) { debugSuspension ->
        durable {
            debugSuspension.fetchStacks()
        }
    }
}

internal suspend fun fetchStackFrames() {
    launchOnEachEntity(DebugStackEntity) { debugStack ->
        durable {
            debugStack.fetchStackFrames()
        }
    }
}

internal suspend fun fetchVariables() {
    launchOnEachEntity(DebugStackFrameEntity) { debugStackFrame ->
        durable {
            debugStackFrame.fetchVariables()
        }
    }
}

/**
 * Waits until the suspension's stacks are fetched, so the update stream is only opened for a
 * suspension that has a populated tree.
 */
internal suspend fun fetchVariablesUpdates() {
    launchOnEachEntity(DebugSuspensionEntity) { debugSuspension ->
        waitFor { debugSuspension.isReady() }
        durable {
            debugSuspension.fetchVariablesUpdates()
        }
    }
}

internal suspend fun applyVariableUpdates() {
    launchOnEachEntity(DebugVariableUpdateEntity) { variableUpdateEntity ->
        val debugVariableEntity = waitForNotNullWithTimeoutOrNull(10000L) {
            variableUpdateEntity.debugVariableEntity()
        } ?: return@launchOnEachEntity
        // The update is applied only while the matched variable entity is bound in this scope.
        withEntities(debugVariableEntity) {
            variableUpdateEntity.applyTo(debugVariableEntity)
        }
    }
}

internal suspend fun fetchBoundDebugWatchEntities() {
    launchOnEachEntity(BoundDebugWatchEntity) { boundDebugWatchEntity ->
        durable {
            boundDebugWatchEntity.fetch()
        }
    }
}

internal suspend fun syncWatchEntities(pluginScope: PluginScope) {
    launchOnEachEntity(DebugWatchEntity) { debugWatch ->
        durable {
            syncWatchEntity(debugWatch, pluginScope)
        }
    }
}

internal suspend fun fetchDebugVariableEntityFetchActionEntities() {
    launchOnEachEntity(DebugVariableEntityFetchAction) { fetchAction ->
        durable {
            fetchAction.fetch()
        }
    }
}

internal suspend fun fetchDebugVariableEntityActionEntities() {
    launchOnEachEntity(DebugVariableEntityAction) { debugVariableEntityAction ->
        durable {
            debugVariableEntityAction.fetch()
        }
    }
}

internal suspend fun fetchVariableChildren() {
    launchOnEachEntity(DebugVariableEntity) { debugVariableEntity ->
        durable {
            debugVariableEntity.fetchChildren()
        }
    }
}

/**
 * The non-Success branch relies on errorOrNull returning a failure, and requireNotNull throws
 * otherwise. Both branches map to the same type R, so callers pick what an error turns into.
 */
private inline fun <T, R> RpcResult<T, DebugQueryFailure>.unwrap(successBody: (T) -> R,
                                                                 errorBody: (String) -> R): R = if (this is RpcResult.Success) {
    successBody(value)
}
else {
    errorBody(requireNotNull(errorOrNull()).message)
}

/**
 * Unlike the other unwrap, an error here is stored as the entity's errorMessage in its own change,
 * and the body is skipped.
 */
private suspend inline fun <T> RpcResult<T, DebugQueryFailure>.unwrap(debugEntity: DebugEntity,
                                                                      body: (T) -> Unit) {
    if (this is RpcResult.Success) {
        body(value)
    }
    else {
        val message = requireNotNull(errorOrNull()).message
        change {
            debugEntity.errorMessage = message
        }
    }
}

/**
 * Only Suspended and Running are handled. Each keeps the session at one suspension at most.
 */
internal suspend fun consumeSessionEvent(event: DebugSessionState,
                                         backend: Service<DebugBackendApi>,
                                         debugSessionEntity: DebugSessionEntity) {
    when (event) {
        is DebugSessionState.Suspended -> {
            logger.trace {
                "suspension: ${event.suspensionId} for ${debugSessionEntity.debugSessionId}"
            }

            // The old suspension is deleted and the new one created in one transaction, so readers
            // never see two suspensions or a gap between them.
            change {
                debugSessionEntity.suspension?.delete()
                DebugSuspensionEntity(event, debugSessionEntity, backend)
            }
        }

        DebugSessionState.Running -> {
            change {
                debugSessionEntity.suspension?.delete()
            }
        }
    }
}

/**
 * Suspends until startSession has created the SessionInfoEntity for this session, or until the
 * default timeout of waitForNotNullWithTimeout expires.
 */
suspend fun DebugSessionEntity.sessionInfo(): SessionInfo = waitForNotNullWithTimeout {
    entity(SessionInfoEntity.SessionEntityAttr, this)?.sessionInfo
}

/**
 * For each line-breakpoint anchor, paired with its current offset, converts the offset to a line
 * in the document's current text and moves the shared breakpoint there. A new offset yields a new
 * pair and a new launch.
 */
internal suspend fun updateBreakpointStateWorker() {
    each(DebugBreakpointAnchorEntity).filter(IsLineBreakpointAnchor)
        .map(BreakpointOffsetPair).launchOnEach { (newOffset, anchorEntity) ->
            val textLines = anchorEntity.document.text.view().textLines()
            val line = textLines.offsetToLineNumber(newOffset).toInt()
            change {
                shared(moveLineBreakpoint(anchorEntity, line))
            }
        }
}

/**
 * For every backend service, each unregistered breakpoint that BreakpointToPair maps to a pair is
 * synced with that backend.
 */
internal suspend fun syncBreakpointStateWithDebugServicesWorker(pluginScope: PluginScope) {
    each(DebugBackendApi).launchOnEach { debugBackendService ->
        val backendBreakpoints = each(DebugBreakpointEntity).filter(UnregisteredBreakpointFilter).mapNotNull(BreakpointToPair)

        backendBreakpoints.launchOnEach { backendBreakpoint ->
            syncBreakpointWithBackend(pluginScope, debugBackendService, backendBreakpoint)
        }
    }
}

internal suspend fun breakpointEntityToBreakpointAnchorEntityWorker() {
    launchOnEachEntity(DocumentFileEntity) { documentFile ->
        durable {
            breakpointAnchorEntityWorker(documentFile)
        }
    }
}

/**
 * BreakpointsToBackendChange is applied once before any project service is watched.
 */
internal suspend fun breakpointsToBackendWorker(pluginScope: PluginScope) {
    change(BreakpointsToBackendChange)

    launchOnEachProjectService(DebugBackendApi) { projectRootEntity, debugBackendService ->
        if (!projectRootEntity.isDumbAwareDebugEnabled) {
            waitFor {
                debugBackendService.provider.status(projectRootEntity) is Ready
            }
        }

        val status = debugBackendService.provider.status(projectRootEntity)
        // Ignored and Failed roots get no breakpoints. The status is read again after the wait,
        // because with dumb-aware debugging it may be any state.
        if (status is Ignored || status is Failed) {
            logger.trace {
                "Skip adding breakpoints for root ${projectRootEntity.id} with status $status"
            }

            return@launchOnEachProjectService
        }

        val backendBreakpoints =
            each(DebugBreakpointEntity).filter(UnregisteredBreakpointFilter).mapNotNull(BreakpointToPair)

        backendBreakpoints.launchOnEach { backendBreakpoint ->
            syncBreakpointWithBackend(pluginScope, debugBackendService, backendBreakpoint)
        }
    }
}

internal suspend fun registerBreakpoint(debugBackendService: Service<DebugBackendApi>,
                                        breakpointEntity: DebugBreakpointEntity,
                                        breakpoint: FleetBreakpoint,
                                        pluginScope: PluginScope) {
    // When the backend's provider goes away, a saga tied to the breakpoint clears its registered
    // flag. This makes it unregistered again for later syncs.
    debugBackendService.provider.onDispose(pluginScope) {
        pluginScope.saga(breakpointEntity) {
            breakpointEntity.unregister()
        }
    }
    // Bound to both the provider and the breakpoint entity, so registration runs only while both
    // are present.
    withEntities(debugBackendService.provider, breakpointEntity) {
        durable {
            debugBackendService.register(breakpointEntity, breakpoint)
        }
    }
}

internal suspend fun removeBreakpoint(debugBackendService: Service<DebugBackendApi>,
                                      breakpointEntityUid: UID,
                                      breakpointId: DebugBreakpointId) {
    // Removal needs only the provider. The breakpoint is identified by its uid and id, because its
    // entity may already be gone.
    withEntities(debugBackendService.provider) {
        durable {
            debugBackendService.remove(breakpointEntityUid, breakpointId)
        }
    }
}

internal suspend fun debugAvailabilityWorker() {
    // coroutineScope keeps this worker suspended while both the availability launcher and the
    // per-root watchers run.
    coroutineScope {
        launch {
            DebugAvailabilityLauncher().invoke(this)
        }

        each(SharedProjectRootEntity)
            .filter(ActiveSharedProjectRootFilter)
            .launchOnEach { rootEntity ->
                watchSharedProjectRoot(rootEntity)
            }
    }
}

internal suspend fun debugSessionWorker(pluginScope: PluginScope) {
    // For each session, takes the first debug service of a root matching the session whose
    // debugger also matches. The result is destructured into the root id and service.
    each(DebugSessionEntity).launchOnEach { debugSessionEntity ->
        val (projectRootId, debugService) = each(SharedProjectRootEntity)
            .filter(DebugSessionRootFilter(debugSessionEntity))
            .flatMap(ProjectRootDebugServices)
            .first(DebugSessionDebuggerFilter(debugSessionEntity))
        startSession(debugSessionEntity, debugService, projectRootId, pluginScope)
    }
}

private suspend fun startSession(debugSessionEntity: DebugSessionEntity,
                                 debuggerService: Service<DebugBackendApi>,
                                 projectRootId: ProjectRootId,
                                 pluginScope: PluginScope) {
    val backendSessionId = debugSessionEntity.debugSessionId
    logger.debug {
        "Starting debug session $backendSessionId for $debuggerService"
    }
    // catching turns a thrown exception into a failure, so both an RPC error result and an
    // exception become one message string.
    val result = catching {
        durable {
            debuggerService.startSession(debugSessionEntity, backendSessionId, projectRootId)
        }
    }
    val startSessionError = result.fold(
        onSuccess = { it.errorOrNull()?.message },
        onFailure = { exception -> exception.message }
    )
    // On failure the session is marked FetchFailed with the message and a shared backend
    // notification is posted. No connection is attempted.
    if (startSessionError != null) {
        change {
            debugSessionEntity[DebugEntity.childrenSyncStateAttr] = ChildrenSyncState.FetchFailed(startSessionError)
        }
        change {
            shared {
                SharedBackendNotificationPayload(startSessionError)
            }
        }
        return
    }

    // Set only when this call creates the SessionInfoEntity. If one already exists, the channel
    // stays null and the connect block below is skipped, so a session is connected once.
    var newCommandsChannel: Channel<DebugSessionCommand>? = null
    change {
        entity(SessionInfoEntity.SessionEntityAttr, debugSessionEntity)
        ?: new(SessionInfoEntity) {
            it.set(SessionInfoEntity.SessionEntityAttr, debugSessionEntity)
            newCommandsChannel = Channel()
            it.set(SessionInfoEntity.SessionInfoAttr, SessionInfo(newCommandsChannel!!))
        }.onDispose(pluginScope) {
            newCommandsChannel?.close()
        }
    }

    newCommandsChannel?.let { commandsChannel ->
        try {
            durable {
                // Commands sent into the channel reach the backend as a flow. A non-Success result
                // leaves the block without marking the session connected.
                val connectResult = debuggerService.api.connectToSession(backendSessionId, commandsChannel.receiveAsFlow())
                if (connectResult !is RpcResult.Success) return@durable
                val eventsFlow = connectResult.value.toFlow()
                change {
                    debugSessionEntity.markConnected()
                }
                // Events are consumed in order until the backend's flow completes. Each event goes
                // to consumeSessionEvent.
                withEntities(debugSessionEntity) {
                    eventsFlow.collect { event ->
                        consumeSessionEvent(event, debuggerService, debugSessionEntity)
                    }
                }
            }
        }
        // The session entity is removed once the connection to the backend ends.
        finally {
            // Also runs when connecting fails, throws or is cancelled, because it sits in finally.
            change {
                debugSessionEntity.delete()
            }
        }
    }
}

/**
 * Gathers the task type of every DebugSupportEntity, without duplicates.
 */
internal fun supportedRunTaskTypes(): Set<TaskType> = DebugSupportEntity.all().map { it.type }.toSet()

internal fun backendStatusToDebugAvailability(
  provider: ServiceProviderEntity,
  root: SharedProjectRootEntity,
  status: ProjectRootStatus): DebugAvailability {
  // For example, a Configuring root with dumb-aware debugging enabled is Available. Otherwise it
  // is NotReady with the status description. Opening is always NotReady.
  return when (status) {
      is Failed -> DebugAvailability.NotAvailable
      is Ignored -> DebugAvailability.NotAvailable
      is Opening -> DebugAvailability.NotReady("Opening")
      is Configuring -> if (root.isDumbAwareDebugEnabled) DebugAvailability.Available
                        else DebugAvailability.NotReady(status.description)
      is Ready -> DebugAvailability.Available
  }
}

internal suspend fun deleteObsoleteDebugSessions() {
    // Each session waits until ObsoleteSessionCheck holds for it, then is deleted by
    // DeleteObsoleteSession.
    launchOnEachEntity(DebugSessionEntity) { debugSessionEntity ->
        waitFor(ObsoleteSessionCheck(debugSessionEntity))
        change(DeleteObsoleteSession(debugSessionEntity))
    }
}

internal suspend fun copyDebugConsoleOutputWorker() {
    each(DebugConsoleCopyOutputEntity).launchOnEach { entity ->

        val parent = entity.sessionEntity.parent
        // The output source depends on the session's parent. Ad hoc sessions have no output (an
        // empty flow), launch steps attach through AttachApiV2 once their pty output exists, and
        // run nodes attach through AttachApi by uid.
        val api = when(parent) {
            is AdhocDebugSessionEntity -> { emptyFlow() }
            is LaunchStepEntityWrapper -> {
                val ptyOutput = waitForNotNull(PtyOutputLookup(parent))
                // single() requires exactly one AttachApiV2 and throws if there are none or
                // several. The same holds for AttachApi below.
                all(AttachApiV2).single().api.attach(ptyOutput, emptyFlow(), 0L)
            }
            is RunNodeEntityWrapper -> {
                all(AttachApi).single().api.attach(parent.runNodeEntity.deprecatedUid(), emptyFlow(), 0L)
            }
        }
        // The attached output is filtered by PtyCommandFilterFlow and handed to a collector bound
        // to this copy entity.
        PtyCommandFilterFlow(api).collect(CopyDebugConsoleOutputCollector(entity))
    }
}

internal fun debugWorkerLogger(): KLogger = KLogger("fleet.workspace.debug")

internal suspend fun Service<DebugBackendApi>.startSession(debugSessionEntity: DebugSessionEntity,
                                                           debugSessionId: DebugSessionId,
                                                           projectRootId: ProjectRootId) =
    api.startSession(debugSessionId, debugSessionEntity.debuggerId, projectRootId)

internal suspend fun Service<DebugBackendApi>.register(breakpointEntity: DebugBreakpointEntity, breakpoint: FleetBreakpoint) {
    // The registered flag is set only after addBreakpoint returns. If the call throws, the
    // breakpoint stays unregistered.
    api.addBreakpoint(breakpoint)
    change {
        breakpointEntity[DebugBreakpointEntity.registeredAttr] = true
    }
}

internal suspend fun Service<DebugBackendApi>.remove(breakpointEntityUid: UID, breakpointId: DebugBreakpointId) {
    logger.trace {
        "Breakpoint entity $breakpointEntityUid with $breakpointId: removing from $provider"
    }
    api.removeBreakpoint(breakpointId)
}

internal fun DebugBreakpointEntity.unregister() {
    // Runs in its own change, which lets the dispose saga call it directly.
    change {
        set(this@unregister, DebugBreakpointEntity.registeredAttr, false)
    }
}

/** The line breakpoints set in this document's file. */
internal fun breakpointAnchorQuery(documentFile: DocumentFileEntity): () -> Set<DebugBreakpointEntity> = {
    DebugBreakpointEntity.all().filter { (it.debugBreakpoint.unwrap() as? LineBreakpoint)?.file == documentFile.path }.toSet()
}

/** Anchors each breakpoint that has no anchor in the document yet at the start of its line. */
internal fun breakpointAnchorUpdater(documentFile: DocumentFileEntity): suspend (Set<DebugBreakpointEntity>) -> Unit = { breakpoints ->
    change {
        val document = documentFile.document
        // Breakpoints that already have an anchor in this document. For example, with breakpoints
        // {A, B} and only A anchored, only B gets a new anchor.
        val anchored = entities(DebugBreakpointAnchorEntity.DocumentAttr, document).map { it.debugBreakpointEntity }.toSet()
        val textLines = document.text.view().textLines()
        (breakpoints - anchored).forEach { breakpointEntity ->
            val line = (breakpointEntity.debugBreakpoint.unwrap() as LineBreakpoint).line
            new(DebugBreakpointAnchorEntity) {
                it[DebugBreakpointAnchorEntity.BreakpointAttr] = breakpointEntity
                it[DebugBreakpointAnchorEntity.DocumentAttr] = document
                // The anchor starts at the first offset of the breakpoint's line. Later text edits
                // move it, which updateBreakpointStateWorker turns back into a line.
                it[DebugBreakpointAnchorEntity.OffsetAnchorAttr] = OffsetAnchor(textLines.lineStartOffset(line))
            }
        }
    }
}

/** Follows the status of the root's debug backend until it is terminal. */
internal suspend fun watchDebugAvailability(root: SharedProjectRootEntity, capabilities: SharedProjectRootDebugCapabilities) {
    // Uses the first DebugBackendApi service of the root, waiting until one exists.
    val debugApi = waitForNotNull { projectServices(DebugBackendApi, root).firstOrNull() }
    val isTerminal = ProjectRootTerminalCheck(debugApi, root)
    var status: ProjectRootStatus? = null
    // The terminal check runs before each wait. A root that becomes terminal therefore still has
    // its last status written before the loop exits.
    while (!isTerminal()) {
        // Only a status that differs from the last one written ends the wait. The first pass
        // accepts any non-null status, since status starts as null.
        val newStatus = waitForNotNull { debugApi.provider.status(root)?.takeIf { it != status } }
        status = newStatus
        change {
            capabilities[SharedProjectRootDebugCapabilities.DebugAvailabilityAttr] =
                backendStatusToDebugAvailability(debugApi.provider, root, newStatus)
        }
    }
}

internal suspend fun watchCapabilities(capabilities: SharedProjectRootDebugCapabilities) {
    // Re-evaluated as debug support entities change. Each new set of task types is written to the
    // capabilities entity.
    query { supportedRunTaskTypes() }.collect { supportedRunTaskTypes ->
        change {
            capabilities[SharedProjectRootDebugCapabilities.SupportedRunTaskTypesAttr] = supportedRunTaskTypes
        }
    }
}

/** Ready once its stacks are fetched. */
internal fun DebugSuspensionEntity.isReady() = childrenSyncState == ChildrenSyncState.Fetched

internal suspend fun DebugSuspensionEntity.fetchStacks() {
    // The stack entities and the Fetched state are written in one transaction. isReady therefore
    // becomes true only when all stacks exist. On error, only errorMessage is set.
    backend.api.getStacks(suspensionId).unwrap(this) { stacks ->
        change {
            stacks.forEach { stack ->
                new(DebugStackEntity) {
                    it[DebugStackEntity.SuspensionAttr] = this@fetchStacks
                    it[DebugStackEntity.StackAttr] = stack
                }
            }
            set(this@fetchStacks, DebugEntity.childrenSyncStateAttr, ChildrenSyncState.Fetched)
        }
    }
}

internal suspend fun DebugStackEntity.fetchStackFrames() {
    // Frames are created under this stack. No sync state is set here, and each new frame triggers
    // fetchVariables.
    suspension.backend.api.getStackFrames(stack.id).unwrap(this) { frames ->
        change {
            frames.forEach { frame ->
                new(DebugStackFrameEntity) {
                    it[DebugStackFrameEntity.StackAttr] = this@fetchStackFrames
                    it[DebugStackFrameEntity.StackFrameAttr] = frame
                }
            }
        }
    }
}

internal suspend fun DebugStackFrameEntity.fetchVariables() {
    stack.suspension.backend.api.getVariables(stackFrame.id).unwrap(this) { variables ->
        change {
            // The index keeps the backend's variable order in the entity.
            variables.forEachIndexed { index, variable ->
                DebugVariableEntity(this, index, this@fetchVariables, variable)
            }
        }
    }
}

private val DebugVariableEntity.backendApi: DebugBackendApi
    get() = frame.stack.suspension.backend.api

/** Fetches the children once a client asks for them. */
internal suspend fun DebugVariableEntity.fetchChildren() {
    // Children are fetched lazily: nothing is requested until a client sets this variable to
    // Fetching.
    waitFor { childrenSyncState == ChildrenSyncState.Fetching }
    // On success, the child entities are created with this variable as parent and the state
    // becomes Fetched, in one change. On error, childrenFetchFailedChange records the message.
    backendApi.getVariables(variable.id).unwrap({ children ->
        change {
            children.forEachIndexed { index, child ->
                DebugVariableEntity(this, index, frame, child, this@fetchChildren)
            }
            set(this@fetchChildren, DebugEntity.childrenSyncStateAttr, ChildrenSyncState.Fetched)
        }
    }, { message ->
        change(childrenFetchFailedChange(this, message))
    })
}

internal suspend fun DebugSuspensionEntity.fetchVariablesUpdates() {
    // Each variable in the update stream becomes a DebugVariableUpdateEntity, which
    // applyVariableUpdates then matches to an existing variable.
    backend.api.getVariableUpdates(suspensionId).collect { variable ->
        change {
            new(DebugVariableUpdateEntity) {
                it[DebugVariableUpdateEntity.SuspensionAttr] = this@fetchVariablesUpdates
                it[DebugVariableUpdateEntity.VariableAttr] = variable
            }
        }
    }
}

internal fun DebugVariableUpdateEntity.debugVariableEntity(): DebugVariableEntity? =
    DebugVariableEntity.all().firstOrNull { it.variable.id == variable.id && it.frame.stack.suspension == suspension }

internal fun DebugVariableUpdateEntity.applyTo(debugVariableEntity: DebugVariableEntity) {
    change {
        // Replaces the whole variable value, not single fields.
        debugVariableEntity[DebugVariableEntity.VariableAttr] = variable
    }
}

/** Each time the bound watch is set Fetching, evaluates its expression in its frame. */
internal suspend fun BoundDebugWatchEntity.fetch() {
    // collectLatest cancels an evaluation still in flight when the sync state changes again. Only
    // the latest Fetching request writes its result.
    query(ChildrenSyncStateReader(this)).collectLatest { syncState ->
        if (IsFetchingChildren(syncState)) {
            debugWatchEntity.backend.api.evaluate(debugWatchEntity.expressionId, frame.stackFrame.id).unwrap({ variable ->
                change(BoundDebugWatchUpdate(this, frame, variable, ChildrenSyncState.Fetched))
            }, { message ->
                change(childrenFetchFailedChange(this, message))
            })
        }
    }
}

internal suspend fun DebugVariableEntityFetchAction.fetch() {
    // The full value of the variable is stored as this action's result. A failure becomes the
    // action's errorMessage.
    debugVariableEntity.backendApi.getFullValue(debugVariableEntity.variable.id).unwrap(this) { value ->
        change {
            set(this@fetch, DebugVariableEntityFetchAction.ResultAttr, value)
        }
    }
}

internal suspend fun DebugVariableEntityAction.fetch() {
    // Sends the action's new value to the backend and stores the backend's reply as the result. A
    // failure becomes the action's errorMessage.
    debugVariableEntity.backendApi.setValue(debugVariableEntity.variable.id, value).unwrap(this) { result ->
        change {
            set(this@fetch, DebugVariableEntityAction.ResultAttr, result)
        }
    }
}

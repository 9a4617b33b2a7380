/*
 * Loads the debug workspace plug-in. It registers the entity types, then publishes an
 * XDebugWorkspaceApi for this scope as a service inside one change, then launches every worker in
 * its own coroutine of the plug-in scope. The types are registered first so that the change and
 * the workers can create those entities.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.impl.registerEntityTypes
import fleet.common.topology.serviceProvider
import fleet.kernel.change
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import kotlinx.coroutines.launch

/**
 * The plug-in's start: the host calls it with the plug-in's scope.
 */
object DebugWorkspacePlugin : Plugin {
  override fun PluginScope.load() {
    registerEntityTypes(DebugWorkspaceEntitiesEntityTypeProvider)
    change {
      serviceProvider(XDebugWorkspaceApi(this@load))
    }
    listOf(::fetchStacks, ::fetchStackFrames, ::fetchVariables, ::fetchVariablesUpdates, ::applyVariableUpdates,
           ::fetchBoundDebugWatchEntities, ::fetchDebugVariableEntityFetchActionEntities, ::fetchDebugVariableEntityActionEntities,
           ::fetchVariableChildren, ::updateBreakpointStateWorker, ::breakpointEntityToBreakpointAnchorEntityWorker,
           ::debugAvailabilityWorker, ::deleteObsoleteDebugSessions, ::copyDebugConsoleOutputWorker).forEach { launch { it() } }
    // These workers take the plug-in scope, written as this@load because inside launch, this is
    // the new coroutine's scope.
    listOf(::syncWatchEntities, ::syncBreakpointStateWithDebugServicesWorker, ::breakpointsToBackendWorker, ::debugSessionWorker)
      .forEach { launch { it(this@load) } }
  }
}

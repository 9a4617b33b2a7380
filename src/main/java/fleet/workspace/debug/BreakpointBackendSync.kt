/*
 * Starts backend sync for one breakpoint entity paired with its breakpoint data. It arranges for
 * the backend breakpoint to be removed when the entity is disposed, logs an error on an id
 * mismatch between entity and data, then registers the breakpoint.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.getRequired
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.topology.Service
import fleet.kernel.Durable
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.protocol.debug.DebugBackendApi
import fleet.protocol.debug.FleetBreakpoint
import fleet.util.UID
import kotlinx.coroutines.launch

internal suspend fun syncBreakpointWithBackend(
  pluginScope: PluginScope,
  debugApi: Service<DebugBackendApi>,
  pair: Pair<DebugBreakpointEntity, FleetBreakpoint>,
) {
  val (breakpointEntity, breakpoint: FleetBreakpoint) = pair
  val breakpointId = breakpointEntity.breakpointId
  // The id is read now and captured, so the removal callback does not need to read the entity
  // again.
  val uid: UID = breakpointEntity.getRequired(Durable.id)
  logger.trace {
    "Breakpoint entity $uid with $breakpointId: sync-to-backend started"
  }
  // The dispose hook is installed before registration, so removal is already scheduled whatever
  // registration does.
  breakpointEntity.onDispose(pluginScope) {
    logger.trace {
      "Breakpoint entity $uid with $breakpointId: removed"
    }
    // Removal runs as a new coroutine in the plugin scope, not inside the callback itself.
    pluginScope.launch {
      removeBreakpoint(debugApi, uid, breakpointId)
    }
  }
  // A mismatch is only logged, and registration still goes ahead with the data as given.
  if (breakpoint.id != breakpointEntity.breakpointId) {
    logger.error("Breakpoint id from breakpoint data ${breakpoint.id} doesn't match with the id from entity ${breakpointEntity.breakpointId}")
  }
  registerBreakpoint(debugApi, breakpointEntity, breakpoint, pluginScope)
}

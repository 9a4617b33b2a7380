// Stand-in for the host IDE itself: a fresh entity database that takes the host's own entity types the same way
// as a plug-in's, and plug-ins started in scopes of their own.
package host

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.impl.Db
import com.jetbrains.rhizomedb.impl.EntityTypeProvider
import com.jetbrains.rhizomedb.impl.registerEntityTypes
import fleet.api.ProjectRootId
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.DebugConsoleCopyOutputEntity
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugStackEntity
import fleet.common.debug.DebugStackFrameEntity
import fleet.common.debug.DebugSuspensionEntity
import fleet.common.debug.DebugVariableEntity
import fleet.common.debug.DebugVariableEntityAction
import fleet.common.debug.DebugVariableEntityFetchAction
import fleet.common.debug.DebugVariableUpdateEntity
import fleet.common.debug.DebugWatchEntity
import fleet.common.debug.SupportedDebuggers
import fleet.common.debug.v2.AdhocDebugSessionEntity
import fleet.common.debug.v2.LaunchStepEntityWrapper
import fleet.common.debug.v2.RunNodeEntityWrapper
import fleet.common.document.DocumentEntity
import fleet.common.document.DocumentFileEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugSupportEntity
import fleet.common.run.api.LaunchStepEntity
import fleet.common.run.api.RunNodeEntity
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.plugins.Plugin
import fleet.kernel.plugins.PluginScope
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.job
import kotlinx.coroutines.plus

object HostEntityTypes : EntityTypeProvider {
  override val entityTypes = listOf(
    SharedProjectRootEntity, ServiceProviderEntity, SupportedDebuggers, DebugSupportEntity, SharedProjectRootDebugCapabilities,
    DebugSessionEntity, DebugSuspensionEntity, DebugStackEntity, DebugStackFrameEntity, DebugVariableEntity,
    DebugVariableUpdateEntity, DebugVariableEntityFetchAction, DebugVariableEntityAction, DebugWatchEntity, BoundDebugWatchEntity,
    DebugBreakpointEntity, DebugBreakpointAnchorEntity, DebugConsoleCopyOutputEntity, DocumentEntity, DocumentFileEntity,
    AdhocDebugSessionEntity, LaunchStepEntityWrapper, RunNodeEntityWrapper, LaunchStepEntity, RunNodeEntity,
    PtyOutputStateEntity, SharedBackendNotificationPayload,
  )
}

/** Starts the host on a fresh database and loads each plug-in in a scope whose failures stay its own. */
fun CoroutineScope.startHost(vararg plugins: Plugin) {
  Db.reset()
  registerEntityTypes(HostEntityTypes)
  plugins.forEach { plugin ->
    with(plugin) { PluginScope(this@startHost + SupervisorJob(coroutineContext.job)).load() }
  }
}

fun ChangeScope.projectRoot(id: ProjectRootId, active: Boolean = true, dumbAwareDebug: Boolean = false) =
  new(SharedProjectRootEntity) {
    it[SharedProjectRootEntity.IdAttr] = id
    it[SharedProjectRootEntity.ActiveAttr] = active
    it[SharedProjectRootEntity.DumbAwareDebugAttr] = dumbAwareDebug
  }

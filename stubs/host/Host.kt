// Stand-in for the host IDE itself: a fresh entity database that takes the host's own entity types the same way
// as a plug-in's, and plug-ins started in scopes of their own.
package host

import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.impl.*
import fleet.api.ProjectRootId
import fleet.common.debug.*
import fleet.common.debug.v2.*
import fleet.common.document.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.*
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.plugins.*
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload
import kotlinx.coroutines.*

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

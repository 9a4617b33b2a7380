/*
 * Fixtures for the debug tests. Workspace starts the host with the plug-in and one provider.
 * runningParent creates a session parent in Running status. newSession creates a
 * DebugSessionEntity, by default with debugger "jvm", no root and an adhoc parent.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.*
import fleet.api.ProjectRootStatus
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.v2.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.RunStatus
import fleet.common.topology.*
import fleet.kernel.change
import fleet.protocol.debug.*
import host.*
import kotlinx.coroutines.test.*

/** The host's part: the plug-in started, and one active root whose stand-in backend supports "jvm". */
class Workspace(scope: TestScope, status: ProjectRootStatus? = ProjectRootStatus.Ready) {
  val backend = StandInDebugBackend().apply { supportedDebuggers.value = setOf("jvm") }
  val provider: ServiceProviderEntity
  val root: SharedProjectRootEntity

  init {
    scope.backgroundScope.startHost(DebugWorkspacePlugin)
    // status null leaves the provider without a root status; the default is Ready.
    provider = change { serviceProvider(backend, projectRoot("root"), status) }
    root = provider.root!!
    // runCurrent lets the plug-in's workers react to the new provider before the test goes on.
    scope.runCurrent()
  }
}

/**
 * Running is set before init runs, so init can override it.
 */
fun <E : DebugSessionParentEntity> ChangeScope.runningParent(type: EntityType<E>, init: E.(E) -> Unit = {}) = new(type) {
  it[DebugSessionParentEntity.StatusAttr] = RunStatus.Running
  init(it)
}

fun newSession(id: String,
               root: SharedProjectRootEntity? = null,
               debugger: String = "jvm",
               parent: ChangeScope.() -> DebugSessionParentEntity = { runningParent(AdhocDebugSessionEntity) }) = change {
  new(DebugSessionEntity) {
    it[DebugSessionEntity.DebugSessionIdAttr] = DebugSessionId(id)
    it[DebugSessionEntity.DebuggerIdAttr] = debugger
    // A null root leaves the session without a root; DebugSessionTest expects such a jvm session
    // to start on the jvm backend.
    it[DebugSessionEntity.ProjectRootAttr] = root
    it[DebugSessionEntity.ParentAttr] = parent()
  }
}

/*
 * Maps a shared project root to the set of its debug backend services, each paired with that
 * root's id.
 */
package fleet.workspace.debug

import fleet.api.ProjectRootId
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.fs.projectServices
import fleet.common.topology.Service
import fleet.protocol.debug.DebugBackendApi

internal object ProjectRootDebugServices: (SharedProjectRootEntity) -> Set<Pair<ProjectRootId, Service<DebugBackendApi>>> {
  override fun invoke(sharedProjectRootEntity: SharedProjectRootEntity): Set<Pair<ProjectRootId, Service<DebugBackendApi>>> {
    // Converting to a set collapses equal pairs into a single entry.
    return projectServices(DebugBackendApi, sharedProjectRootEntity).map { sharedProjectRootEntity.id to it }.toSet()
  }
}

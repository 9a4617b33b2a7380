/*
 * Predicate that keeps a project root and debug service pair only when that service supports the
 * session's debugger id.
 */
package fleet.workspace.debug

import fleet.api.ProjectRootId
import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.getSupportedDebuggers
import fleet.common.topology.Service
import fleet.protocol.debug.DebugBackendApi

internal class DebugSessionDebuggerFilter(private val debugSessionEntity: DebugSessionEntity) : (Pair<ProjectRootId, Service<DebugBackendApi>>) -> Boolean {
  override fun invoke(pair: Pair<ProjectRootId, Service<DebugBackendApi>>): Boolean {
    // A null supported-debugger set compares unequal to true, so the pair is rejected.
    return getSupportedDebuggers(pair.second)?.contains(debugSessionEntity.debuggerId) == true
  }

}

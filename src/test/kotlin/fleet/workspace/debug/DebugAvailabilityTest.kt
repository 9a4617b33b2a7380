/*
 * Tests debug availability. A root's SharedProjectRootDebugCapabilities should track its
 * provider's root status, the registered run task types and the backend's supported debuggers.
 * backendStatusToDebugAvailability should map each ProjectRootStatus, treating Configuring as
 * Available for a root with dumb-aware debug.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity
import fleet.api.ProjectRootStatus.*
import fleet.common.debug.SupportedDebuggers
import fleet.common.run.api.*
import fleet.common.run.api.DebugAvailability.*
import fleet.common.topology.ServiceProviderEntity
import fleet.kernel.change
import fleet.protocol.run.TaskType
import host.projectRoot
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DebugAvailabilityTest {
  @Test
  fun `an active root's capabilities follow its backend`() = runTest {
    // With status null the provider starts without a root status, which should read as
    // NotReady("Initializing").
    val workspace = Workspace(this, status = null)
    val capabilities = entity(SharedProjectRootDebugCapabilities.SharedProjectRootAttr, workspace.root)!!
    // An inactive root, which should get no capabilities entity.
    val inactive = change { projectRoot("inactive", active = false) }
    // Each call reads back the entity found at the start, so every step expects that entity to be
    // updated rather than replaced.
    fun statusGives(status: fleet.api.ProjectRootStatus?): Any {
      change { workspace.provider[ServiceProviderEntity.RootStatusAttr] = status }
      runCurrent()
      return capabilities.debugAvailability
    }

    assertEquals(NotReady("Initializing"), statusGives(null))
    assertEquals(NotReady("Opening"), statusGives(Opening))
    // Configuring passes its description through as the NotReady reason.
    assertEquals(NotReady("indexing"), statusGives(Configuring("indexing")))
    assertEquals(Available, statusGives(Ready))
    assertEquals(NotAvailable, statusGives(Failed("broken")))

    change { new(DebugSupportEntity) { it[DebugSupportEntity.TypeAttr] = TaskType("jvm-run") } }
    // A new DebugSupportEntity and a new supportedDebuggers value should both reach their entities
    // after one runCurrent.
    workspace.backend.supportedDebuggers.value = setOf("python")
    runCurrent()
    assertEquals(setOf(TaskType("jvm-run")), capabilities.supportedRunTaskTypes)
    assertEquals(setOf("python"), entity(SupportedDebuggers.serviceProviderAttr, workspace.provider)!!.supportedDebuggers)
    assertNull(entity(SharedProjectRootDebugCapabilities.SharedProjectRootAttr, inactive))
  }

  @Test
  fun `backend status maps to debug availability`() = runTest {
    val workspace = Workspace(this)
    val dumbAware = change { projectRoot("dumb-aware", dumbAwareDebug = true) }
    // Ignored, like Failed, should give NotAvailable.
    val cases = listOf(Opening to NotReady("Opening"), Configuring("indexing") to NotReady("indexing"), Ready to Available,
                       Failed("broken") to NotAvailable, Ignored to NotAvailable)
    cases.forEach { (status, availability) ->
      assertEquals(availability, backendStatusToDebugAvailability(workspace.provider, workspace.root, status))
    }
    // The same Configuring status gives Available once the root has dumb-aware debug.
    assertEquals(Available, backendStatusToDebugAvailability(workspace.provider, dumbAware, Configuring("indexing")))
  }
}

/*
 * Tests the plug-in start. Before it, creating SessionInfoEntity should throw because its type is
 * not registered. After it, entities can be created, the workspace API is an XDebugWorkspaceApi,
 * and the root's debug availability is Available.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugWorkspaceApi
import fleet.common.run.api.*
import fleet.common.topology.all
import fleet.kernel.change
import host.startHost
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.*
import org.junit.jupiter.api.Assertions.*

class PluginStartTest {
  @Test
  fun `the start hands over entity types, registers the workspace API and launches the workers`() = runTest {
    backgroundScope.startHost()
    assertThrows<IllegalStateException> { change { new(SessionInfoEntity) {} } }

    Workspace(this)
    change { new(DebugConsoleOutputEntity) {} }
    assertTrue(all(DebugWorkspaceApi).single().api is XDebugWorkspaceApi)
    assertEquals(DebugAvailability.Available, SharedProjectRootDebugCapabilities.all().single().debugAvailability)
  }
}

/*
 * Tests the breakpoint workers through the entity database. A breakpoint should reach the
 * workspace backend, leave it when deleted, and become unregistered when its provider goes.
 * breakpointsToBackendWorker should pick backends by root status and dumb-aware debug. A document
 * file with a matching path should anchor line breakpoints at line-start offsets, and a moved
 * anchor should rewrite the breakpoint's line. After each change, runCurrent lets the workers
 * react before the asserts.
 */
package fleet.workspace.debug

import andel.text.Text
import com.jetbrains.rhizomedb.entities
import fleet.api.ProjectRootStatus
import fleet.common.debug.*
import fleet.common.document.*
import fleet.common.topology.*
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.protocol.debug.LineBreakpoint
import host.*
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/**
 * The breakpoint starts with registered false, which marks it as not yet on a backend; the second
 * test sets it back to false to have it sent again.
 */
fun newBreakpoint(breakpoint: LineBreakpoint) = change {
  new(DebugBreakpointEntity) {
    it[DebugBreakpointEntity.BreakpointIdAttr] = breakpoint.id
    it[DebugBreakpointEntity.debugBreakpointAttr] = breakpoint.wrap()
    it[DebugBreakpointEntity.registeredAttr] = false
  }
}

class BreakpointTest {
  @Test
  fun `breakpoints reach the backend, leave it when deleted, and are unregistered when it goes`() = runTest {
    val workspace = Workspace(this)
    val kept = newBreakpoint(LineBreakpoint("kept", "Main.kt", 1))
    val deleted = newBreakpoint(LineBreakpoint("deleted", "Main.kt", 2))
    runCurrent()
    assertEquals(setOf("kept", "deleted"), workspace.backend.breakpoints.keys)
    assertTrue(kept.registered)

    change { deleted.delete() }
    runCurrent()
    assertEquals(setOf("kept"), workspace.backend.breakpoints.keys)

    // Deleting the provider removes its backend, and the breakpoint is then expected to read
    // registered false.
    change { workspace.provider.delete() }
    runCurrent()
    assertFalse(kept.registered)
  }

  @Test
  fun `breakpointsToBackendWorker waits for a Ready root, or none when dumb-aware, and skips a Failed one`() = runTest {
    backgroundScope.startHost()
    // Separate backends let the assert tell, root by root, which one got the breakpoint.
    val (failed, configuring, dumbAware) = listOf(StandInDebugBackend(), StandInDebugBackend(), StandInDebugBackend())
    // failed is dumb-aware but Failed, dumbAware is Configuring with dumb-aware debug, and
    // configuring is Configuring without it, so at first only dumbAware should get the breakpoint.
    val configuringProvider = change {
      serviceProvider(failed, projectRoot("failed", dumbAwareDebug = true), ProjectRootStatus.Failed("broken"))
      serviceProvider(dumbAware, projectRoot("dumb-aware", dumbAwareDebug = true), ProjectRootStatus.Configuring("indexing"))
      serviceProvider(configuring, projectRoot("configuring"), ProjectRootStatus.Configuring("indexing"))
    }
    val breakpoint = newBreakpoint(LineBreakpoint("bp", "Main.kt", 1))
    // The worker runs on backgroundScope, which is cancelled when the test ends.
    backgroundScope.launch { breakpointsToBackendWorker(PluginScope(backgroundScope)) }
    runCurrent()
    assertEquals(listOf(emptySet(), emptySet(), setOf("bp")), listOf(failed, configuring, dumbAware).map { it.breakpoints.keys })

    // In one change, the root becomes Ready and registered is cleared, so configuring should now
    // get the breakpoint too, dumbAware keeps it and failed stays empty.
    change {
      configuringProvider[ServiceProviderEntity.RootStatusAttr] = ProjectRootStatus.Ready
      breakpoint[DebugBreakpointEntity.registeredAttr] = false
    }
    runCurrent()
    assertEquals(listOf(emptySet(), setOf("bp"), setOf("bp")), listOf(failed, configuring, dumbAware).map { it.breakpoints.keys })
  }

  @Test
  fun `a document file anchors its line breakpoints, and a moved anchor moves its breakpoint`() = runTest {
    val workspace = Workspace(this)
    val breakpoints = listOf(LineBreakpoint("first", "Main.kt", 1), LineBreakpoint("other", "Other.kt", 0), LineBreakpoint("second", "Main.kt", 2))
      .map(::newBreakpoint)
    val document = change {
      val document = new(DocumentEntity) { it[DocumentEntity.TextAttr] = Text("a\nbb\nccc\ndddd\n") }
      new(DocumentFileEntity) {
        it[DocumentFileEntity.DocumentAttr] = document
        it[DocumentFileEntity.PathAttr] = "Main.kt"
      }
      document
    }
    runCurrent()
    val anchors = entities(DebugBreakpointAnchorEntity.DocumentAttr, document)
    // Only the two Main.kt breakpoints get anchors, in breakpoint order, at the starts of their
    // lines.
    assertEquals(listOf(breakpoints[0] to 2L, breakpoints[2] to 5L), anchors.map { it.debugBreakpointEntity to it.offsetAnchor.position })

    change { anchors[0][DebugBreakpointAnchorEntity.OffsetAnchorAttr] = OffsetAnchor(10) }
    runCurrent()
    assertEquals(LineBreakpoint("first", "Main.kt", 3), breakpoints[0].debugBreakpoint.unwrap())
    assertEquals(1, (workspace.backend.breakpoints.getValue("first") as LineBreakpoint).line)
  }
}

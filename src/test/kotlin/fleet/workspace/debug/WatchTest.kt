/*
 * Tests watches. A document set as documentForSync should copy its text into the watch's
 * expression and then be cleared. A bound watch should evaluate that expression in its frame as a
 * variable, and one that cannot be evaluated should fail the bound watch. Deleting the watch
 * should remove it from the backend.
 */
package fleet.workspace.debug

import andel.text.Text
import fleet.common.debug.*
import fleet.common.document.DocumentEntity
import fleet.common.topology.Service
import fleet.kernel.change
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class WatchTest {
  @Test
  fun `a watch's document sets its expression, which its bound watches evaluate in their frame`() = runTest {
    val (workspace) = suspendedSession()
    val (document, watch) = change {
      val document = new(DocumentEntity) { it[DocumentEntity.TextAttr] = Text("obj") }
      document to new(DebugWatchEntity) {
        it[DebugWatchEntity.BackendAttr] = Service(workspace.provider, workspace.backend)
        it[DebugWatchEntity.ExpressionIdAttr] = "watch"
        it[DebugWatchEntity.DebuggerIdAttr] = "jvm"
        it[DebugWatchEntity.documentForSyncAttr] = document
      }
    }
    val bound = change {
      new(BoundDebugWatchEntity) {
        it[BoundDebugWatchEntity.debugWatchEntityAttr] = watch
        it[BoundDebugWatchEntity.FrameAttr] = variable("x").frame
      }
    }
    runCurrent()
    assertEquals("obj", watch.expression)
    assertEquals(null, watch.documentForSync)
    // The watch's variable follows the frame's x at 0 and obj at 1, so it gets index 2.
    assertEquals("obj" to 2, bound.variable!!.variable.name to bound.variable!!.index)

    // The first sync cleared documentForSync, so the document is set again together with its new
    // text.
    change {
      document[DocumentEntity.TextAttr] = Text("nothing")
      watch[DebugWatchEntity.documentForSyncAttr] = document
    }
    runCurrent()
    assertEquals(ChildrenSyncState.FetchFailed("cannot evaluate 'nothing'"), bound.childrenSyncState)

    change { watch.delete() }
    runCurrent()
    assertFalse("watch" in workspace.backend.expressions)
  }
}

/*
 * Tests what a suspension brings into the database: stack, frame and variable entities in the
 * backend's order, removed on resume. Fetch errors are stored as errorMessage, children are
 * fetched only on request, and backend value updates apply within a 10 s window. Variable fetch
 * and set actions store their results. suspendedSession suspends a fresh session over set data,
 * and variable finds an entity by variable id.
 */
package fleet.workspace.debug

import fleet.common.debug.*
import fleet.kernel.change
import fleet.protocol.debug.*
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

/** A session stopped where two stacks show; variable obj has one child. */
fun TestScope.suspendedSession(suspensionId: String = "stop"): Pair<Workspace, DebugSessionEntity> {
  // Backend data is keyed by id: the suspension id gives stacks, a stack id gives frames, and a
  // frame or variable id gives variables.
  val workspace = Workspace(this)
  workspace.backend.apply {
    stacks["stop"] = listOf(DebugStack("main", "main"), DebugStack("worker", "worker"))
    frames["main"] = listOf(DebugStackFrame("main-0", "run"), DebugStackFrame("main-1", "start"))
    frames["worker"] = listOf(DebugStackFrame("worker-0", "loop"))
    // Every frame first gets an empty list, so that only a frame removed later fails; main-0 is
    // then given x and obj.
    variables.putAll(listOf("main-0", "main-1", "worker-0").associateWith { emptyList() })
    variables["main-0"] = listOf(DebugVariable("x", "x", "1"), DebugVariable("obj", "obj", "Obj"))
    variables["obj"] = listOf(DebugVariable("obj.a", "a", "2"))
  }
  val session = newSession("s")
  runCurrent()
  // A suspension id missing from stacks, such as "unknown", makes the stack fetch fail.
  workspace.backend.suspend(session.debugSessionId, suspensionId)
  runCurrent()
  return workspace to session
}

/**
 * single throws unless exactly one variable entity has this id.
 */
fun variable(id: String) = DebugVariableEntity.all().single { it.variable.id == id }

class SuspensionDataTest {
  @Test
  fun `a suspension's stacks, frames and variables come from the backend in its order, and go on resume`() = runTest {
    val (_, session) = suspendedSession()
    assertEquals(listOf("main", "worker"), DebugStackEntity.all().map { it.stack.name })
    assertEquals(listOf("run", "start", "loop"), DebugStackFrameEntity.all().map { it.stackFrame.name })
    // Indices follow the backend's list order, and obj's child is not fetched yet.
    assertEquals(listOf("x" to 0, "obj" to 1), DebugVariableEntity.all().map { it.variable.name to it.index })

    // Resume should remove the suspension along with every stack, frame and variable under it.
    session.sessionInfo().commandsChannel.send(DebugSessionCommand.Resume)
    runCurrent()
    assertEquals(emptyList<Any>(), DebugStackEntity.all() + DebugStackFrameEntity.all() + DebugVariableEntity.all())
  }

  @Test
  fun `a failed fetch shows as errorMessage`() = runTest {
    val (workspace, session) = suspendedSession("unknown")
    assertEquals("unknown id unknown", session.suspension!!.errorMessage)
    // With main-1's variables gone and a fresh suspension, only that frame should carry an
    // errorMessage.
    workspace.backend.variables.remove("main-1")
    workspace.backend.suspend(session.debugSessionId, "stop")
    runCurrent()
    assertEquals(listOf(null, "unknown id main-1", null), DebugStackFrameEntity.all().map { it.errorMessage })
  }

  @Test
  fun `a variable gets its children only when asked`() = runTest {
    suspendedSession()
    // Both top-level variables have no parent.
    assertEquals(listOf(null, null), DebugVariableEntity.all().map { it.parent })
    // Setting Fetching asks for children; the worker should then add obj.a under obj and mark obj
    // Fetched.
    change { variable("obj")[DebugEntity.childrenSyncStateAttr] = ChildrenSyncState.Fetching }
    runCurrent()
    assertEquals(variable("obj"), variable("obj.a").parent)
    assertEquals(ChildrenSyncState.Fetched, variable("obj").childrenSyncState)
  }

  @Test
  fun `the backend's updates reach their variable, unless it doesn't appear within 10 s`() = runTest {
    val (workspace) = suspendedSession()
    // x has an entity, but obj.a does not yet, since obj's children were never fetched.
    workspace.backend.setValue("x", "5")
    workspace.backend.setValue("obj.a", "3")
    runCurrent()
    assertEquals("5", variable("x").variable.value)

    // Past 10 s the pending update for obj.a should be dropped, so an obj.a created now keeps 2
    // instead of 3.
    advanceTimeBy(10_001)
    change { DebugVariableEntity(this, 9, variable("x").frame, DebugVariable("obj.a", "a", "2"), variable("obj")) }
    runCurrent()
    assertEquals("2", variable("obj.a").variable.value)
  }

  @Test
  fun `a variable action stores its outcome or errorMessage`() = runTest {
    suspendedSession()
    // ghost has an entity but no backend data, so its fetch should fail.
    val ghost = change { DebugVariableEntity(this, 9, variable("x").frame, DebugVariable("ghost", "ghost", "?")) }
    val fetches = change {
      listOf(variable("obj"), ghost).map { variable ->
        new(DebugVariableEntityFetchAction) { it[DebugVariableEntityFetchAction.DebugVariableEntityAttr] = variable }
      }
    }
    val action = change {
      new(DebugVariableEntityAction) {
        it[DebugVariableEntityAction.DebugVariableEntityAttr] = variable("x")
        it[DebugVariableEntityAction.ValueAttr] = "42"
      }
    }
    runCurrent()
    // obj's fetch gives its full value "Obj"; ghost's gives no result, and the backend's error is
    // stored as errorMessage.
    assertEquals(listOf("Obj" to null, null to "unknown id ghost"), fetches.map { it.result to it.errorMessage })
    // Setting x to 42 should store the value as the result, with no error.
    assertEquals("42", action.result)
    assertNull(action.errorMessage)
  }
}

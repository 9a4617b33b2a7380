/*
 * Tests a debug session's life. A new session should start on a backend, become connected and get
 * a SessionInfoEntity. It should follow suspend and resume events, and be deleted on Stop or when
 * its parent run finishes. A failed start should mark it FetchFailed and post a notification. A
 * session should start only on a backend of its root that supports its debugger.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity
import com.jetbrains.rhizomedb.impl.Db
import fleet.common.debug.*
import fleet.common.debug.v2.DebugSessionParentEntity
import fleet.common.run.api.RunStatus
import fleet.common.topology.*
import fleet.kernel.change
import fleet.plugins.smartMode.common.api.SharedBackendNotificationPayload
import fleet.protocol.debug.DebugSessionCommand.*
import fleet.protocol.debug.DebugSessionId
import host.*
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

class DebugSessionTest {
  @Test
  fun `a session starts, follows its backend's events and ends with them`() = runTest {
    val workspace = Workspace(this)
    val session = newSession("s")
    runCurrent()
    assertTrue(session.connected)
    assertNotNull(entity(SessionInfoEntity.SessionEntityAttr, session))

    // After two suspensions in a row, only the latest should remain as a DebugSuspensionEntity.
    workspace.backend.suspend(session.debugSessionId, "first")
    workspace.backend.suspend(session.debugSessionId, "second")
    runCurrent()
    assertEquals(listOf("second"), DebugSuspensionEntity.all().map { it.suspensionId })

    // Commands go through the session info's channel, and Resume should drop the suspension.
    session.sessionInfo().commandsChannel.send(Resume)
    runCurrent()
    assertNull(session.suspension)

    // Stop should delete the session entity.
    session.sessionInfo().commandsChannel.send(Stop)
    runCurrent()
    assertFalse(Db.exists(session))
  }

  @Test
  fun `a failed start marks the session and posts a notification`() = runTest {
    val workspace = Workspace(this)
    // The test expects the startError text to surface both as the FetchFailed message and as the
    // notification.
    workspace.backend.startError = "no JDK"
    val session = newSession("s")
    runCurrent()
    assertEquals(ChildrenSyncState.FetchFailed("no JDK"), session.childrenSyncState)
    assertEquals(listOf("no JDK"), SharedBackendNotificationPayload.all().map { it.message })
    assertFalse(session.connected)
  }

  @Test
  fun `a session starts only on a backend of its root that supports its debugger`() = runTest {
    val workspace = Workspace(this)
    // A second backend, on its own root, that supports only "python".
    val pythonBackend = StandInDebugBackend().apply { supportedDebuggers.value = setOf("python") }
    val pythonRoot = change { projectRoot("python").also { serviceProvider(pythonBackend, it) } }
    // Of these three, only the root-less jvm session should start, on the jvm backend; a debugger
    // mismatch on either side blocks the start.
    newSession("jvm-on-python-root", root = pythonRoot)
    newSession("jvm-anywhere")
    newSession("python-on-jvm-root", root = workspace.root, debugger = "python")
    runCurrent()
    assertEquals(setOf(DebugSessionId("jvm-anywhere")), workspace.backend.sessions.keys)
    assertEquals(emptySet<DebugSessionId>(), pythonBackend.sessions.keys)
  }

  @Test
  fun `client commands reach the backend in order through the workspace API`() = runTest {
    val workspace = Workspace(this)
    val session = newSession("s")
    runCurrent()
    // Suspending first gives Resume, sent through the API, a visible effect.
    workspace.backend.suspend(session.debugSessionId, "stop")
    val api = all(DebugWorkspaceApi).single().api
    // An UNLIMITED channel means send never suspends the test before runCurrent.
    val commands = Channel<fleet.protocol.debug.DebugSessionCommand>(Channel.UNLIMITED)
    api.connectToSession(session.debugSessionId, commands)
    commands.send(Resume)
    runCurrent()
    assertNull(session.suspension)
    commands.send(Stop)
    runCurrent()
    assertFalse(Db.exists(session))
    // An unknown session id should make connectToSession throw IllegalStateException.
    assertTrue(runCatching { api.connectToSession(DebugSessionId("unknown"), Channel()) }.exceptionOrNull() is IllegalStateException)
  }

  @Test
  fun `a session goes when its parent run finishes`() = runTest {
    Workspace(this)
    val session = newSession("s")
    runCurrent()
    // A Finished parent status should make the session go.
    change { session.parent[DebugSessionParentEntity.StatusAttr] = RunStatus.Finished }
    runCurrent()
    assertFalse(Db.exists(session))
  }
}

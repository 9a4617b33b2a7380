/*
 * Tests the debug console. Output sent to a session should be kept with timestamps counting from
 * 0. A client attaching through the workspace API should get the lines after its given timestamp
 * until the session is deleted. DebugConsoleCopyOutputEntity should bring a run's pty output into
 * the console for launch-step and run-node parents.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity
import fleet.api.exec.Line
import fleet.common.debug.*
import fleet.common.debug.v2.*
import fleet.common.run.api.*
import fleet.common.run.api.v2.internal.PtyOutputStateEntity
import fleet.common.topology.*
import fleet.kernel.*
import fleet.navigation.common.api.PtyOutput
import host.StandInRunOutput
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.*
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class DebugConsoleTest {
  /**
   * Lines come from the output flow's replay cache; a session without a console entity gives an
   * empty list.
   */
  private fun DebugSessionEntity.console() =
    entity(DebugConsoleOutputEntity.SessionEntityAttr, this)?.outputFlow?.replayCache.orEmpty()

  /**
   * Each line here is expected to hold exactly one chunk, since single throws otherwise.
   */
  private fun text(command: PtyCommand.AppendHistory) = command.line.chunks.single().text

  @Test
  fun `console lines get timestamps and a client gets those after its last one until the session goes`() = runTest {
    Workspace(this)
    val session = newSession("s")
    listOf("a", "b", "c").forEach { session.sendOutput(it) }
    var received = emptyList<PtyCommand.AppendHistory>()
    // lastTimestamp 1 should skip "a" and "b". toList returns only when the flow completes, which
    // the test expects once the session is deleted.
    launch { received = all(DebugWorkspaceApi).single().api.attachToConsoleOutput(session.debugSessionId, 1).toList() }
    runCurrent()
    // "d" is sent after attaching, so it checks that later lines reach the client as well.
    session.sendOutput("d")
    // Timestamps count up from 0 in send order, one per line.
    assertEquals(listOf(0L, 1L, 2L, 3L), session.console().map { it.timestamp })
    change { session.delete() }
    runCurrent()
    assertEquals(listOf("c", "d"), received.map(::text))
  }

  @Test
  fun `a run's output reaches the session's console`() = runTest {
    Workspace(this)
    val runOutput = StandInRunOutput()
    val line = PtyCommand.AppendHistory(Line(emptyList(), false), 7, 7)
    val launchStep = change { new(LaunchStepEntity) { it[LaunchStepEntity.LaunchUidAttr] = "launch" } }
    val runNode = change { new(RunNodeEntity) {} }
    // The output named "pty" gets the line plus a Clear; the run node's own output gets just the
    // line.
    runOutput.write(PtyOutput("pty"), listOf(line, PtyCommand.Clear))
    runOutput.write(runNode.deprecatedUid(), listOf(line))
    // The sessions have a launch-step parent, a run-node parent and the default adhoc parent.
    val sessions = listOf(
      newSession("launch") { runningParent(LaunchStepEntityWrapper) { it[LaunchStepEntityWrapper.LaunchStepAttr] = launchStep } },
      newSession("node") { runningParent(RunNodeEntityWrapper) { it[RunNodeEntityWrapper.RunNodeAttr] = runNode } },
      newSession("adhoc"))
    change {
      serviceProvider(runOutput)
      sessions.forEach { session -> new(DebugConsoleCopyOutputEntity) { it[DebugConsoleCopyOutputEntity.SessionEntityAttr] = session } }
    }
    runCurrent()
    // At first only the run-node session has output: nothing yet ties the launch to "pty", and the
    // adhoc session has no run.
    assertEquals(listOf(emptyList(), listOf(line), emptyList()), sessions.map { it.console() })

    // This ties launch "launch" to output "pty", so the launch session should now get the line,
    // with no Clear in its console.
    change {
      new(PtyOutputStateEntity) {
        it[PtyOutputStateEntity.LaunchIdAttr] = "launch"
        it[PtyOutputStateEntity.PtyOutputAttr] = "pty"
      }
    }
    runCurrent()
    assertEquals(listOf(listOf(line), listOf(line), emptyList()), sessions.map { it.console() })
  }
}

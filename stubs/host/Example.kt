// The example: does the host's part (a workspace with a project root and a stand-in debug backend, the plug-in
// loaded through its start), then runs a debug session that stops at a line breakpoint and prints what the
// plug-in fetched.
package host

import fleet.api.ProjectRootStatus
import fleet.common.debug.*
import fleet.common.debug.v2.*
import fleet.common.run.api.RunStatus
import fleet.common.topology.serviceProvider
import fleet.kernel.*
import fleet.protocol.debug.*
import fleet.workspace.debug.DebugWorkspacePlugin
import kotlinx.coroutines.*

fun main() = runBlocking {
  startHost(DebugWorkspacePlugin)
  val backend = StandInDebugBackend().apply {
    supportedDebuggers.value = setOf("jvm")
    stacks["stop-1"] = listOf(DebugStack("main", "thread main"), DebugStack("worker", "thread worker"))
    frames["main"] = listOf(DebugStackFrame("main-0", "Main.main(Main.kt:3)"))
    frames["worker"] = listOf(DebugStackFrame("worker-0", "Worker.run(Worker.kt:12)"), DebugStackFrame("worker-1", "Thread.run"))
    variables["main-0"] = listOf(DebugVariable("args", "args", "String[0]"), DebugVariable("count", "count", "3"))
    variables["worker-0"] = listOf(DebugVariable("job", "job", "Job#7"))
    variables["worker-1"] = emptyList()
  }
  val breakpoint = LineBreakpoint("bp-1", "Main.kt", 3)
  val (breakpointEntity, session) = change {
    serviceProvider(backend, projectRoot("app"), ProjectRootStatus.Ready)
    val breakpointEntity = new(DebugBreakpointEntity) {
      it[DebugBreakpointEntity.BreakpointIdAttr] = breakpoint.id
      it[DebugBreakpointEntity.debugBreakpointAttr] = breakpoint.wrap()
      it[DebugBreakpointEntity.registeredAttr] = false
    }
    breakpointEntity to new(DebugSessionEntity) {
      it[DebugSessionEntity.DebugSessionIdAttr] = DebugSessionId("session-1")
      it[DebugSessionEntity.DebuggerIdAttr] = "jvm"
      it[DebugSessionEntity.ParentAttr] = new(AdhocDebugSessionEntity) { it[DebugSessionParentEntity.StatusAttr] = RunStatus.Running }
    }
  }
  waitFor { breakpointEntity.registered && session.connected }
  println("backend has breakpoints ${backend.breakpoints.values}; session ${session.debugSessionId.id} connected")
  backend.suspend(session.debugSessionId, "stop-1")
  waitFor { DebugVariableEntity.all().size == 3 && DebugStackFrameEntity.all().size == 3 }
  println("stopped at ${breakpoint.file}:${breakpoint.line}")
  DebugStackEntity.all().forEach { stack ->
    println(stack.stack.name)
    DebugStackFrameEntity.all().filter { it.stack == stack }.forEach { frame ->
      println("  ${frame.stackFrame.name}")
      DebugVariableEntity.all().filter { it.frame == frame }.forEach { println("    ${it.variable.name} = ${it.variable.value}") }
    }
  }
  coroutineContext.cancelChildren()
}

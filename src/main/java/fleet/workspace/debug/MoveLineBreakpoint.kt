/*
 * Builds a shared change that rewrites an anchor's line breakpoint with a new line number.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.debug.DebugBreakpointEntity
import fleet.common.debug.wrap
import fleet.kernel.SharedChangeScope
import fleet.protocol.debug.LineBreakpoint

internal fun moveLineBreakpoint(anchor: DebugBreakpointAnchorEntity, line: Int): SharedChangeScope.() -> Unit = {
  set(anchor.debugBreakpointEntity, DebugBreakpointEntity.debugBreakpointAttr, anchor.debugBreakpointEntity.debugBreakpoint.unwrap().let {
    // Precondition: the breakpoint must be a LineBreakpoint, otherwise this cast throws.
    it as LineBreakpoint
    it.copy(line = line)
  }.wrap())
}

/*
 * A predicate telling whether an anchor's breakpoint, once unwrapped, is a line breakpoint, so it
 * can filter anchors.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.protocol.debug.LineBreakpoint

internal object IsLineBreakpointAnchor : (DebugBreakpointAnchorEntity) -> Boolean {
  override fun invoke(anchor: DebugBreakpointAnchorEntity): Boolean {
    return anchor.debugBreakpointEntity.debugBreakpoint.unwrap() is LineBreakpoint
  }
}

/*
 * A function object that pairs a breakpoint anchor with the document offset its offset anchor
 * currently resolves to.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointAnchorEntity
import fleet.common.document.offset

internal object BreakpointOffsetPair : (DebugBreakpointAnchorEntity) -> Pair<Long, DebugBreakpointAnchorEntity> {
  override fun invoke(anchor: DebugBreakpointAnchorEntity): Pair<Long, DebugBreakpointAnchorEntity> {
    return anchor.offsetAnchor.offset to anchor
  }
}

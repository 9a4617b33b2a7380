/*
 * Pairs a breakpoint entity with its unwrapped breakpoint data. It yields null when unwrap returns
 * null, so callers can drop such entities.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity
import fleet.protocol.debug.FleetBreakpoint

internal object BreakpointToPair : (DebugBreakpointEntity) -> Pair<DebugBreakpointEntity, FleetBreakpoint>? {
  override fun invoke(breakpointEntity: DebugBreakpointEntity): Pair<DebugBreakpointEntity, FleetBreakpoint>? {
    return breakpointEntity.debugBreakpoint.unwrap()?.let { breakpointEntity to it }
  }
}

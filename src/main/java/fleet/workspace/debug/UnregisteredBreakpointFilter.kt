/*
 * Selects breakpoint entities whose registered flag is false, keeping only those still to be
 * registered.
 */
package fleet.workspace.debug

import fleet.common.debug.DebugBreakpointEntity

internal object UnregisteredBreakpointFilter : (DebugBreakpointEntity) -> Boolean {
  override fun invoke(it: DebugBreakpointEntity): Boolean = !it.registered
}

package fleet.workspace.debug

import com.jetbrains.rhizomedb.ChangeScope
import fleet.common.debug.DebugBreakpointEntity
import fleet.kernel.shared

// Marks every breakpoint as not yet registered on the backend.
internal object BreakpointsToBackendChange : (ChangeScope) -> Unit {
  override fun invoke(change: ChangeScope) {
    // The flag is written inside shared, so every breakpoint's reset lands in shared state.
    change.shared {
      DebugBreakpointEntity.all().forEach { breakpoint ->
        breakpoint[DebugBreakpointEntity.registeredAttr] = false
      }
    }
  }
}

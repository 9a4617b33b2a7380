/*
 * Makes sure a shared project root has a debug capabilities entity, then starts two coroutines in
 * the caller's scope that watch its debug availability and its capabilities.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.run.api.DebugAvailability
import fleet.common.run.api.SharedProjectRootDebugCapabilities
import fleet.kernel.change
import fleet.kernel.shared
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal suspend fun CoroutineScope.watchSharedProjectRoot(sharedProjectRoot: SharedProjectRootEntity) {
  val capabilities =
    change {
      val supportedRunTaskTypes = supportedRunTaskTypes()
      shared {
        // An existing capabilities entity for this root is reused; otherwise a new one starts as
        // NotReady with the current supported run task types.
        entity(SharedProjectRootDebugCapabilities.SharedProjectRootAttr, sharedProjectRoot)
        ?: new(SharedProjectRootDebugCapabilities) {
          this[SharedProjectRootDebugCapabilities.DebugAvailabilityAttr] = DebugAvailability.NotReady("Initializing")
          this[SharedProjectRootDebugCapabilities.SharedProjectRootAttr] = sharedProjectRoot
          this[SharedProjectRootDebugCapabilities.SupportedRunTaskTypesAttr] = supportedRunTaskTypes
        }
      }
    }

  // Both watchers run concurrently as children of this scope, and launching them does not wait for
  // either to finish.
  launch {
    watchDebugAvailability(sharedProjectRoot, capabilities)
  }

  launch {
    watchCapabilities(capabilities)
  }
}

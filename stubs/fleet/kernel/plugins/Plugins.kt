// Stand-in for the host IDE's plug-in model: the scope a plug-in runs in, its start, and dispose callbacks.
package fleet.kernel.plugins

import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.impl.Db
import kotlinx.coroutines.*

class PluginScope(scope: CoroutineScope) : CoroutineScope by scope

/** What the host calls to start a plug-in. */
interface Plugin {
  fun PluginScope.load()
}

/** Runs callback when the entity is deleted, while scope is alive. */
fun Entity.onDispose(scope: CoroutineScope, callback: () -> Unit) = Db.onDispose(this) { if (scope.isActive) callback() }

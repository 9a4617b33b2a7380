/*
 * Keeps a watch expression on the debugger backend in step with its document, and removes it from
 * the backend on dispose. Each time the watch has a document waiting to sync, the backend update
 * runs first, then one local change copies the text, resets bound entities to Fetching and clears
 * the waiting document.
 */
package fleet.workspace.debug

import andel.text.charSequence
import com.jetbrains.rhizomedb.entities
import fleet.common.debug.BoundDebugWatchEntity
import fleet.common.debug.ChildrenSyncState
import fleet.common.debug.DebugEntity
import fleet.common.debug.DebugWatchEntity
import fleet.kernel.change
import fleet.kernel.plugins.PluginScope
import fleet.kernel.plugins.onDispose
import fleet.kernel.rete.collect
import fleet.kernel.rete.queryNotNull
import fleet.kernel.saga
import fleet.rpc.client.durable

suspend fun syncWatchEntity(watchEntity: DebugWatchEntity, pluginScope: PluginScope) {
  val backend = watchEntity.backend
  val expressionId = watchEntity.expressionId
  watchEntity.onDispose(pluginScope) { pluginScope.saga { durable { backend.api.removeExpression(expressionId) } } }

  queryNotNull {
    watchEntity.documentForSync
  }.collect { documentEntity ->
    durable {
      backend.api.createOrUpdateExpression(expressionId, documentEntity.uid, watchEntity.debuggerId)
    }
    // Clearing documentForSync last lets the query go null until another document is queued.
    change {
      set(watchEntity, DebugWatchEntity.expressionAttr, charSequence(documentEntity.text.view()).toString())
      BoundDebugWatchEntity.debugWatchEntityAttr.entities(watchEntity).forEach {
        set(it, DebugEntity.childrenSyncStateAttr, ChildrenSyncState.Fetching)
      }
      set(watchEntity, DebugWatchEntity.documentForSyncAttr, null)
    }
  }
}

/*
 * Bridges a client to a live debug session found by id: client commands are forwarded into the
 * session's own commands channel, and console output streams back as a flow. Both methods throw
 * IllegalStateException when no session entity matches the id.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity

import fleet.common.debug.DebugSessionEntity
import fleet.common.debug.DebugWorkspaceApi
import fleet.common.debug.getDebugSessionEntity
import fleet.common.run.api.PtyCommand
import fleet.kernel.plugins.PluginScope
import fleet.kernel.saga
import fleet.kernel.tryWithEntities
import fleet.kernel.waitForNotNull
import fleet.protocol.debug.DebugSessionCommand
import fleet.protocol.debug.DebugSessionId

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.dropWhile

class XDebugWorkspaceApi(
  private val pluginScope: PluginScope
) : DebugWorkspaceApi {
  override suspend fun connectToSession(debugSessionId: DebugSessionId, commandsChannel: ReceiveChannel<DebugSessionCommand>) {
    val sessionEntity = checkNotNull(debugSessionId.getDebugSessionEntity()) {
      "session $debugSessionId not found"
    }
    pluginScope.saga(sessionEntity) {
      val sessionInfo = sessionEntity.sessionInfo()
      // Forwards commands in arrival order until the caller's channel closes; consumeEach cancels
      // that channel if forwarding fails.
      commandsChannel.consumeEach { command ->
        sessionInfo.commandsChannel.send(command)
      }
    }
  }

  /**
   * Only leading items are filtered: with lastTimestamp 5 and output timestamps 3, 5, 7, 4, the
   * client receives 7 and then 4.
   */
  override suspend fun attachToConsoleOutput(debugSessionId: DebugSessionId, lastTimestamp: Long): Flow<PtyCommand.AppendHistory> {
    val sessionEntity = checkNotNull(debugSessionId.getDebugSessionEntity()) {
      "session $debugSessionId not found"
    }
    return channelFlow {
      tryWithEntities(sessionEntity) {
        // Suspends until an output entity whose SessionEntityAttr points at this session exists.
        val outputEntity = waitForNotNull {
          entity(DebugConsoleOutputEntity.SessionEntityAttr, sessionEntity)
        }
        // skip history already seen by the client
        outputEntity.outputFlow
          .dropWhile { it.timestamp <= lastTimestamp }
          .collect { send(it) }
      }
    }
  }
}

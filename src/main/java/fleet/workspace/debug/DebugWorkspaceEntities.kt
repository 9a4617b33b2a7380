/*
 * Routes console output into a debug session's output stream and creates the per-session output
 * entity on first use. Both sendOutput overloads fetch or create that entity, then emit to its
 * shared flow. The String overload first wraps the text in a one-chunk line stamped with the next
 * counter value.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.entity
import fleet.api.exec.Line
import fleet.api.exec.LineChunk
import fleet.api.exec.PtyColor
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.PtyCommand
import fleet.kernel.change
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.updateAndGet

// Looks the entity up again inside the transaction so that concurrent callers don't create duplicates.
private suspend fun DebugSessionEntity.getOrCreateConsoleOutputEntity(): DebugConsoleOutputEntity =
  entity(DebugConsoleOutputEntity.SessionEntityAttr, this@getOrCreateConsoleOutputEntity)
  ?: change {
    entity(DebugConsoleOutputEntity.SessionEntityAttr, this@getOrCreateConsoleOutputEntity)
    ?: new(DebugConsoleOutputEntity) {
      it[DebugConsoleOutputEntity.SessionEntityAttr] = this@getOrCreateConsoleOutputEntity
      // Replays up to 1000 commands to late subscribers, and with DROP_OLDEST emit never suspends
      // once the buffer is full.
      it[DebugConsoleOutputEntity.OutputFlowAttr] = MutableSharedFlow(replay = 1000, onBufferOverflow = BufferOverflow.DROP_OLDEST)
      it[DebugConsoleOutputEntity.LastTimestampStateAttr] = MutableStateFlow(-1L)
    }
  }
suspend fun DebugSessionEntity.sendOutput(output: String) {
  val outputEntity = getOrCreateConsoleOutputEntity()
  // The atomic increment gives concurrent senders distinct values: starting from -1, the first
  // call yields 0 and the next yields 1.
  val timestamp = outputEntity.lastTimestampState.updateAndGet { it + 1 }
  val consoleColor = PtyColor.Indexed(0)
  val styleColor = PtyColor.Indexed(15)
  val cmd = PtyCommand.AppendHistory(Line(listOf(LineChunk(output, consoleColor, styleColor, 0)), false), timestamp, timestamp)
  outputEntity.outputFlow.emit(cmd)
}

/**
 * This overload leaves lastTimestampState alone, so the command keeps whatever timestamps the
 * caller set.
 */
suspend fun DebugSessionEntity.sendOutput(output: PtyCommand.AppendHistory) {
  getOrCreateConsoleOutputEntity().outputFlow.emit(output)
}

/*
 * Holds the live console output for one debug session: a shared flow of history-append commands
 * and a state flow with the last timestamp handed out, both stored as transient attributes.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.debug.DebugSessionEntity
import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow

data class DebugConsoleOutputEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugConsoleOutputEntity>(DebugConsoleOutputEntity::class, ::DebugConsoleOutputEntity) {
    /**
     * UNIQUE lets the entity be found by its session, which is how getOrCreateConsoleOutputEntity
     * looks it up.
     */
    val SessionEntityAttr = requiredRef<DebugSessionEntity>("sessionEntity", RefFlags.UNIQUE)
    val OutputFlowAttr = requiredTransient<MutableSharedFlow<PtyCommand.AppendHistory>>("outputFlow")
    /**
     * Set to -1 on creation, so the first line sent gets timestamp 0.
     */
    val LastTimestampStateAttr = requiredTransient<MutableStateFlow<Long>>("lastTimestampState")
  }

  val outputFlow: MutableSharedFlow<PtyCommand.AppendHistory> by OutputFlowAttr
  val lastTimestampState: MutableStateFlow<Long> by LastTimestampStateAttr
}

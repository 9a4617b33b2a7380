/*
 * Attaches a SessionInfo to a debug session, holding the channel that carries commands to it,
 * keyed by a unique session reference.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.RefFlags
import fleet.common.debug.DebugSessionEntity
import fleet.protocol.debug.DebugSessionCommand
import kotlinx.coroutines.channels.SendChannel

data class SessionInfoEntity(override val eid: EID) : Entity {
  companion object : EntityType<SessionInfoEntity>(SessionInfoEntity::class, ::SessionInfoEntity) {
    val SessionEntityAttr = requiredRef<DebugSessionEntity>("sessionEntity", RefFlags.UNIQUE)
    val SessionInfoAttr = requiredTransient<SessionInfo>("sessionInfo")
  }

  val sessionInfo: SessionInfo by SessionInfoAttr
}

/**
 * Exposes only the send side of the channel, so holders can submit commands but cannot read them.
 */
class SessionInfo(val commandsChannel: SendChannel<DebugSessionCommand>)

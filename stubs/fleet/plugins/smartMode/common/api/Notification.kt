// Stand-in for the host IDE's shared notifications: each one posted stays in the database for the host to show.
package fleet.plugins.smartMode.common.api

import com.jetbrains.rhizomedb.*

data class SharedBackendNotificationPayload(override val eid: EID) : Entity {
  companion object : EntityType<SharedBackendNotificationPayload>(SharedBackendNotificationPayload::class, ::SharedBackendNotificationPayload) {
    val MessageAttr = requiredTransient<String>("message")
  }

  val message: String by MessageAttr
}

fun ChangeScope.SharedBackendNotificationPayload(message: String) =
  new(SharedBackendNotificationPayload) { it[SharedBackendNotificationPayload.MessageAttr] = message }

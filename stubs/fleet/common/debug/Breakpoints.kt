// Stand-in for the host IDE's breakpoints and their anchors, the debuggers each backend supports, and dumb-aware debug.
package fleet.common.debug

import com.jetbrains.rhizomedb.*
import fleet.common.document.*
import fleet.common.fs.SharedProjectRootEntity
import fleet.common.topology.*
import fleet.protocol.debug.*

/** A breakpoint's data as the host keeps it: of a kind this process may not know. */
data class WrappedBreakpoint(private val data: Any) {
  fun unwrap(): FleetBreakpoint? = data as? FleetBreakpoint
}

fun FleetBreakpoint.wrap() = WrappedBreakpoint(this)

data class DebugBreakpointEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugBreakpointEntity>(DebugBreakpointEntity::class, ::DebugBreakpointEntity) {
    val BreakpointIdAttr = requiredTransient<DebugBreakpointId>("breakpointId")
    val debugBreakpointAttr = requiredTransient<WrappedBreakpoint>("debugBreakpoint")
    /** Whether a debug backend has the breakpoint. */
    val registeredAttr = requiredTransient<Boolean>("registered")
  }

  val breakpointId: DebugBreakpointId by BreakpointIdAttr
  val debugBreakpoint: WrappedBreakpoint by debugBreakpointAttr
  val registered: Boolean by registeredAttr
}

data class DebugBreakpointAnchorEntity(override val eid: EID) : Entity {
  companion object : EntityType<DebugBreakpointAnchorEntity>(DebugBreakpointAnchorEntity::class, ::DebugBreakpointAnchorEntity) {
    val BreakpointAttr = requiredRef<DebugBreakpointEntity>("breakpoint")
    val DocumentAttr = requiredRef<DocumentEntity>("document")
    val OffsetAnchorAttr = requiredTransient<OffsetAnchor>("offsetAnchor")
  }

  val debugBreakpointEntity: DebugBreakpointEntity by BreakpointAttr
  val document: DocumentEntity by DocumentAttr
  val offsetAnchor: OffsetAnchor by OffsetAnchorAttr
}

data class SupportedDebuggers(override val eid: EID) : Entity {
  companion object : EntityType<SupportedDebuggers>(SupportedDebuggers::class, ::SupportedDebuggers) {
    /**
     * With UNIQUE unenforced, several entries may name one provider, and getSupportedDebuggers
     * returns the earliest created; the library allows only one.
     */
    val serviceProviderAttr = requiredRef<ServiceProviderEntity>("serviceProvider", RefFlags.UNIQUE)
    val supportedDebuggersAttr = requiredTransient<Set<String>>("supportedDebuggers")
  }

  val supportedDebuggers: Set<String> by supportedDebuggersAttr
}

fun getSupportedDebuggers(service: Service<DebugBackendApi>): Set<String>? =
  entity(SupportedDebuggers.serviceProviderAttr, service.provider)?.supportedDebuggers

val SharedProjectRootEntity.isDumbAwareDebugEnabled: Boolean by SharedProjectRootEntity.DumbAwareDebugAttr

// Stand-in for the host IDE's shared project roots and the services that serve them.
package fleet.common.fs

import com.jetbrains.rhizomedb.*
import fleet.api.*
import fleet.common.topology.*
import fleet.kernel.rete.*
import kotlinx.coroutines.CoroutineScope

data class SharedProjectRootEntity(override val eid: EID) : Entity {
  companion object : EntityType<SharedProjectRootEntity>(SharedProjectRootEntity::class, ::SharedProjectRootEntity) {
    val IdAttr = requiredTransient<ProjectRootId>("id")
    val ActiveAttr = requiredTransient<Boolean>("active")
    val DumbAwareDebugAttr = requiredTransient<Boolean>("dumbAwareDebug")
  }

  val id: ProjectRootId by IdAttr
}

val SharedProjectRootEntity.isActive: Boolean by SharedProjectRootEntity.ActiveAttr

/** The root's status as this provider reports it; null for a root it doesn't serve. */
fun ServiceProviderEntity.status(root: SharedProjectRootEntity): ProjectRootStatus? = rootStatus.takeIf { this.root == root }

fun <A : Any> projectServices(descriptor: ApiDescriptor<A>, root: SharedProjectRootEntity): List<Service<A>> =
  all(descriptor).filter { it.provider.root == root }

suspend fun <A : Any> launchOnEachProjectService(descriptor: ApiDescriptor<A>,
                                                 body: suspend CoroutineScope.(SharedProjectRootEntity, Service<A>) -> Unit) =
  each(SharedProjectRootEntity).flatMap { root -> projectServices(descriptor, root).map { root to it } }
    .launchOnEach { (root, service) -> body(root, service) }

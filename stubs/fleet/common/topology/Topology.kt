// Stand-in for the host IDE's service topology: providers, each serving one API, some of them for a project root.
package fleet.common.topology

import com.jetbrains.rhizomedb.*
import fleet.api.ProjectRootStatus
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.rete.Query
import kotlin.reflect.KClass

open class ApiDescriptor<A : Any>(val kClass: KClass<A>)

data class Service<A : Any>(val provider: ServiceProviderEntity, val api: A)

data class ServiceProviderEntity(override val eid: EID) : Entity {
  companion object : EntityType<ServiceProviderEntity>(ServiceProviderEntity::class, ::ServiceProviderEntity) {
    val ApiAttr = requiredTransient<Any>("api")
    val RootAttr = optionalRef<SharedProjectRootEntity>("root")
    val RootStatusAttr = optionalTransient<ProjectRootStatus>("rootStatus")
  }

  val api: Any by ApiAttr
  val root: SharedProjectRootEntity? by RootAttr
  val rootStatus: ProjectRootStatus? by RootStatusAttr
}

fun ChangeScope.serviceProvider(api: Any, root: SharedProjectRootEntity? = null, status: ProjectRootStatus? = null) =
  new(ServiceProviderEntity) {
    it[ServiceProviderEntity.ApiAttr] = api
    it[ServiceProviderEntity.RootAttr] = root
    it[ServiceProviderEntity.RootStatusAttr] = status
  }

fun <A : Any> all(descriptor: ApiDescriptor<A>): List<Service<A>> = ServiceProviderEntity.all().mapNotNull { provider ->
  descriptor.kClass.java.takeIf { it.isInstance(provider.api) }?.let { Service(provider, it.cast(provider.api)) }
}

fun <A : Any> each(descriptor: ApiDescriptor<A>) = Query { all(descriptor) }

// Stand-in for the host IDE's kernel: changes, durable ids, and waits that read the database again after each change.
package fleet.kernel

import com.jetbrains.rhizomedb.*
import com.jetbrains.rhizomedb.impl.Db
import fleet.kernel.rete.*
import fleet.util.UID
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

typealias SharedChangeScope = ChangeScope

/** Writes at once, then signals the readers. */
fun <T> change(body: ChangeScope.() -> T): T = ChangeScope.body().also { Db.version.value++ }

fun <T> ChangeScope.shared(body: SharedChangeScope.() -> T): T = body()

object Durable : Mixin<Entity>() {
  val id = requiredTransient<UID>("id")
}

fun Entity.deprecatedUid(): UID = getRequired(Durable.id)

suspend fun <E : Entity> launchOnEachEntity(type: EntityType<E>, body: suspend CoroutineScope.(E) -> Unit) =
  each(type).launchOnEach(body)

suspend fun waitFor(condition: () -> Boolean) {
  Db.version.first { condition() }
}

suspend fun <T : Any> waitForNotNull(read: () -> T?): T = Db.version.mapNotNull { read() }.first()

suspend fun <T : Any> waitForNotNullWithTimeout(timeMillis: Long = 30_000, read: () -> T?): T =
  withTimeout(timeMillis) { waitForNotNull(read) }

suspend fun <T : Any> waitForNotNullWithTimeoutOrNull(timeMillis: Long, read: () -> T?): T? =
  withTimeoutOrNull(timeMillis) { waitForNotNull(read) }

/** Runs body until it ends or one of the entities is deleted; gives null in the second case. */
suspend fun <T> tryWithEntities(vararg entities: Entity, body: suspend () -> T): T? = coroutineScope {
  val work = async { body() }
  launch {
    waitFor { entities.any { !Db.exists(it) } }
    work.cancel()
  }
  try {
    work.await()
  }
  catch (e: CancellationException) {
    ensureActive()
    null
  }
  finally {
    coroutineContext.cancelChildren()
  }
}

suspend fun <T> withEntities(vararg entities: Entity, body: suspend () -> T): T? = tryWithEntities(*entities, body = body)

fun CoroutineScope.saga(vararg entities: Entity, body: suspend () -> Unit): Job = launch { tryWithEntities(*entities, body = body) }

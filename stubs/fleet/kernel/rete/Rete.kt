// Stand-in for the host IDE's reactive queries: a query is read again after each change.
package fleet.kernel.rete

import com.jetbrains.rhizomedb.*
import com.jetbrains.rhizomedb.impl.Db
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.*

class Query<T>(val read: () -> List<T>)

fun <E : Entity> each(type: EntityType<E>): Query<E> = Query(type::all)

fun <T> query(read: () -> T): Query<T> = Query { listOf(read()) }

fun <T : Any> queryNotNull(read: () -> T?): Query<T> = Query { listOfNotNull(read()) }

fun <T> Query<T>.filter(predicate: (T) -> Boolean) = Query { read().filter(predicate) }

fun <T, R> Query<T>.map(transform: (T) -> R) = Query { read().map(transform) }

fun <T, R : Any> Query<T>.mapNotNull(transform: (T) -> R?) = Query { read().mapNotNull(transform) }

fun <T, R> Query<T>.flatMap(transform: (T) -> Iterable<R>) = Query { read().flatMap(transform) }

private fun <T> Query<T>.results() = Db.version.map { read() }.distinctUntilChanged()

suspend fun <T> Query<T>.first(predicate: (T) -> Boolean): T = Db.version.mapNotNull { read().firstOrNull(predicate) }.first()

suspend fun <T> Query<T>.collect(body: suspend (T) -> Unit) = results().collect { it.forEach { item -> body(item) } }

suspend fun <T> Query<T>.collectLatest(body: suspend (T) -> Unit) = results().collectLatest { it.forEach { item -> body(item) } }

/** One coroutine per item, cancelled when the item leaves the query. */
suspend fun <T> Query<T>.launchOnEach(body: suspend CoroutineScope.(T) -> Unit): Unit = coroutineScope {
  val jobs = HashMap<T, Job>()
  results().collect { items ->
    (jobs.keys - items.toSet()).forEach { jobs.remove(it)?.cancel() }
    items.forEach { item -> jobs.getOrPut(item) { launch { body(item) } } }
  }
}

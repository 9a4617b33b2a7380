// Stand-in for the host IDE's async utilities.
package fleet.util.async

import kotlinx.coroutines.CancellationException

/** A failure of body as a Result; cancellation still ends the caller. */
suspend fun <T> catching(body: suspend () -> T): Result<T> =
  try {
    Result.success(body())
  }
  catch (e: CancellationException) {
    throw e
  }
  catch (e: Throwable) {
    Result.failure(e)
  }

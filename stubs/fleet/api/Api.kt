// Stand-in for the host IDE's common API: project root ids and status, and RPC results.
package fleet.api

typealias ProjectRootId = String

sealed interface ProjectRootStatus {
  data object Opening : ProjectRootStatus
  data class Configuring(val description: String) : ProjectRootStatus
  data object Ready : ProjectRootStatus
  data class Failed(val message: String) : ProjectRootStatus
  data object Ignored : ProjectRootStatus
}

fun ProjectRootStatus.isTerminal() = this is ProjectRootStatus.Failed || this is ProjectRootStatus.Ignored

sealed interface RpcResult<out T, out E> {
  data class Success<T>(val value: T) : RpcResult<T, Nothing>
  data class Failure<E>(val error: E) : RpcResult<Nothing, E>
}

fun <E> RpcResult<*, E>.errorOrNull(): E? = if (this is RpcResult.Failure) error else null

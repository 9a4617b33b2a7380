// Stand-in for the host IDE's RPC client: the stand-in backends run in this process, so no call is ever retried.
package fleet.rpc.client

suspend fun <T> durable(body: suspend () -> T): T = body()

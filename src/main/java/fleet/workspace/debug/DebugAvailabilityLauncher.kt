/*
 * For each DebugBackendApi service, subscribes to its supported-debuggers stream and writes every
 * update into a SupportedDebuggers entity keyed by the service's provider.
 */
package fleet.workspace.debug

import fleet.common.debug.SupportedDebuggers
import fleet.common.topology.each
import fleet.kernel.change
import fleet.kernel.rete.launchOnEach
import fleet.protocol.debug.DebugBackendApi
import fleet.rpc.client.durable
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest

// Keeps the supported debuggers of every debug backend service stored in the database.
internal class DebugAvailabilityLauncher : suspend (CoroutineScope) -> Unit {
  override suspend fun invoke(scope: CoroutineScope) {
    each(DebugBackendApi).launchOnEach { debugService ->
      durable {
        // collectLatest cancels an unfinished write when a newer list arrives, so the latest list
        // is the one that ends up stored.
        debugService.api
          .getSupportedDebuggers()
          .collectLatest { supportedDebuggers ->
            change {
              withPartOf(debugService.provider) {
                // Upserting on the provider attribute keeps one entity per provider, overwritten
                // on each update rather than duplicated.
                upsert(SupportedDebuggers, SupportedDebuggers.serviceProviderAttr, debugService.provider) {
                  it.set(SupportedDebuggers.serviceProviderAttr, debugService.provider)
                  it.set(SupportedDebuggers.supportedDebuggersAttr, supportedDebuggers)
                }
              }
            }
          }
      }
    }
  }
}

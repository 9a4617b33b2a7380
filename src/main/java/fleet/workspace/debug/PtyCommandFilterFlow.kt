/*
 * Flow that yields only the AppendHistory commands from each batch of the source, using
 * PtyCommandFilterCollector.
 */
package fleet.workspace.debug

import fleet.common.run.api.PtyCommand
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class PtyCommandFilterFlow(private val source: Flow<List<PtyCommand>>) : Flow<List<PtyCommand.AppendHistory>> {
  override suspend fun collect(collector: FlowCollector<List<PtyCommand.AppendHistory>>) {
    // Nothing is cached; each collection collects the source again and filters as batches arrive.
    source.collect(PtyCommandFilterCollector(collector))
  }
}

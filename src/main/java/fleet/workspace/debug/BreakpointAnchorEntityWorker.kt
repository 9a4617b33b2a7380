/*
 * Feeds each new breakpoint-anchor query result for one document file to its updater, cancelling
 * any earlier update still running.
 */
package fleet.workspace.debug

import fleet.common.document.DocumentFileEntity
import fleet.kernel.rete.collectLatest
import fleet.kernel.rete.query

internal suspend fun breakpointAnchorEntityWorker(documentFile: DocumentFileEntity) {
  query(breakpointAnchorQuery(documentFile)).collectLatest(breakpointAnchorUpdater(documentFile))
}

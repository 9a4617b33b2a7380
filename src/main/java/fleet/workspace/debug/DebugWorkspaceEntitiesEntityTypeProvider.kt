/*
 * Registers this package's two entity types, session info and console output, with the database.
 */
package fleet.workspace.debug

import com.jetbrains.rhizomedb.EntityType
import com.jetbrains.rhizomedb.impl.EntityTypeProvider

object DebugWorkspaceEntitiesEntityTypeProvider : EntityTypeProvider {
  override val entityTypes: List<EntityType<*>>
    get() = listOf(SessionInfoEntity, DebugConsoleOutputEntity)
}

// Stand-in for the host IDE's database engine: one in-memory store, and the entity types it was given.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.*
import fleet.kernel.Durable
import java.util.UUID
import kotlinx.coroutines.flow.MutableStateFlow

interface EntityTypeProvider {
  val entityTypes: List<EntityType<*>>
}

fun registerEntityTypes(provider: EntityTypeProvider) {
  Db.types += provider.entityTypes
}

object Db {
  /** Goes up after each change; reactive reads are evaluated again on each new value. */
  val version = MutableStateFlow(0L)
  internal val types = mutableSetOf<EntityType<*>>()
  private val records = LinkedHashMap<EID, Pair<EntityType<*>, MutableMap<Attribute<*, *>, Any?>>>()
  private val disposers = HashMap<EID, MutableList<() -> Unit>>()
  private var lastEid = 0

  fun reset() {
    types.clear()
    records.clear()
    disposers.clear()
  }

  internal fun <E : Entity> create(type: EntityType<E>): E {
    check(type in types) { "entity type ${type.kClass.simpleName} was not given to the host" }
    records[++lastEid] = type to mutableMapOf(Durable.id to UUID.randomUUID().toString())
    return type.factory(lastEid)
  }

  fun exists(entity: Entity) = entity.eid in records

  internal fun values(entity: Entity) = records[entity.eid]?.second ?: throw EntityDeletedException(entity)

  internal fun all(): List<Entity> = records.map { (eid, record) -> record.first.factory(eid) }

  @Suppress("UNCHECKED_CAST")
  internal fun <E : Entity> find(attr: Attribute<E, *>, value: Any?): List<E> =
    records.filterValues { it.second[attr] == value }.map { (eid, record) -> record.first.factory(eid) as E }

  internal fun onDispose(entity: Entity, callback: () -> Unit) {
    disposers.getOrPut(entity.eid) { mutableListOf() } += callback
  }

  /** Deletes the entity and those whose required reference points at it, clears optional ones, then runs its callbacks. */
  internal fun delete(entity: Entity) {
    records.remove(entity.eid) ?: return
    for ((eid, record) in records.entries.toList()) {
      for ((attr, value) in record.second.entries.toList()) {
        if (attr.isRef && value == entity) {
          if (attr.isRequired) delete(record.first.factory(eid)) else record.second.remove(attr)
        }
      }
    }
    disposers.remove(entity.eid)?.forEach { it() }
  }
}

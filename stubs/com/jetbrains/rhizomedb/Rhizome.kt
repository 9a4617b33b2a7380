// Stand-in for the host IDE's entity database: typed entities, their attributes and the change scope.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.Db
import kotlin.reflect.*
import kotlinx.coroutines.CancellationException

typealias EID = Int

interface Entity {
  val eid: EID
}

enum class RefFlags { UNIQUE }

class Attribute<E, V>(val name: String, val isRef: Boolean, val isRequired: Boolean) {
  operator fun getValue(thisRef: Entity, property: KProperty<*>): V = thisRef[this]
  /**
   * Writes from any context, unlike the library, which writes only inside a change; waiting
   * readers wake only when a change block ends.
   */
  operator fun setValue(thisRef: Entity, property: KProperty<*>, value: V) = ChangeScope.set(thisRef, this, value)
}

open class Mixin<E> {
  /**
   * Flags are ignored here, so UNIQUE lets several entities hold one value; in the library only
   * one may.
   */
  fun <V> requiredRef(name: String, vararg flags: RefFlags) = Attribute<E, V>(name, isRef = true, isRequired = true)
  fun <V> optionalRef(name: String) = Attribute<E, V?>(name, isRef = true, isRequired = false)
  fun <V> requiredTransient(name: String) = Attribute<E, V>(name, isRef = false, isRequired = true)
  fun <V> optionalTransient(name: String) = Attribute<E, V?>(name, isRef = false, isRequired = false)
}

abstract class EntityType<E : Entity>(val kClass: KClass<E>, val factory: (EID) -> E) : Mixin<E>() {
  fun all(): List<E> = Db.all().filterIsInstance(kClass.java)
}

/** Thrown on reading a deleted entity: the coroutine that reads it ends as cancelled. */
class EntityDeletedException(entity: Entity) : CancellationException("$entity is deleted")

@Suppress("UNCHECKED_CAST")
operator fun <V> Entity.get(attr: Attribute<*, V>): V = Db.values(this)[attr] as V

fun <V> Entity.getRequired(attr: Attribute<*, V>): V = this[attr]

fun <E : Entity, V> entities(attr: Attribute<E, V>, value: V): List<E> = Db.find(attr, value)

@JvmName("entitiesOf")
fun <E : Entity, V> Attribute<E, V>.entities(value: V): List<E> = entities(this, value)

fun <E : Entity, V> entity(attr: Attribute<E, V>, value: V): E? = entities(attr, value).firstOrNull()

object ChangeScope {
  fun <E : Entity> new(type: EntityType<E>, init: E.(E) -> Unit): E = Db.create(type).apply { init(this) }

  fun <E : Entity, V> upsert(type: EntityType<E>, attr: Attribute<E, V>, value: V, init: E.(E) -> Unit): E =
    (entity(attr, value) ?: Db.create(type)).apply { init(this) }

  fun <V> set(entity: Entity, attr: Attribute<*, V>, value: V) {
    Db.values(entity)[attr] = value
  }

  @JvmName("setAttr")
  operator fun <V> Entity.set(attr: Attribute<*, V>, value: V) = set(this, attr, value)

  fun Entity.delete() = Db.delete(this)

  /** What body makes lives as long as entity through its required reference to it. */
  fun <T> withPartOf(entity: Entity, body: ChangeScope.() -> T): T = body()
}

// Stand-in for the host IDE's documents: their text, the files they are open for, and anchors into them.
package fleet.common.document

import andel.text.Text
import com.jetbrains.rhizomedb.*
import fleet.kernel.deprecatedUid
import fleet.util.UID

data class DocumentEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentEntity>(DocumentEntity::class, ::DocumentEntity) {
    val TextAttr = requiredTransient<Text>("text")
  }

  val text: Text by TextAttr
  val uid: UID get() = deprecatedUid()
}

data class DocumentFileEntity(override val eid: EID) : Entity {
  companion object : EntityType<DocumentFileEntity>(DocumentFileEntity::class, ::DocumentFileEntity) {
    val DocumentAttr = requiredRef<DocumentEntity>("document")
    val PathAttr = requiredTransient<String>("path")
  }

  val document: DocumentEntity by DocumentAttr
  val path: String by PathAttr
}

/** A place in a document's text; an edit gives the anchor's entity a new one. */
data class OffsetAnchor(val position: Long)

val OffsetAnchor.offset: Long get() = position

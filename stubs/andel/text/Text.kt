// Stand-in for the host IDE's text package: an immutable text, which is its own view, and its lines.
package andel.text

class Text(internal val string: String) {
  fun view() = this
}

fun charSequence(view: Text): CharSequence = view.string

fun Text.textLines() = TextLines(string)

/** Lines are counted from 0. */
class TextLines(text: String) {
  private val lineStarts = listOf(0L) + text.indices.filter { text[it] == '\n' }.map { it + 1L }

  fun offsetToLineNumber(offset: Long): Int = lineStarts.indexOfLast { it <= offset }

  fun lineStartOffset(line: Int): Long = lineStarts[line]
}

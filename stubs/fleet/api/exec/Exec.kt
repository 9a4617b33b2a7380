// Stand-in for the host IDE's terminal model: lines of colored chunks.
package fleet.api.exec

sealed interface PtyColor {
  data class Indexed(val index: Int) : PtyColor
}

data class LineChunk(val text: String, val foreground: PtyColor, val background: PtyColor, val style: Int)

data class Line(val chunks: List<LineChunk>, val wrapped: Boolean)

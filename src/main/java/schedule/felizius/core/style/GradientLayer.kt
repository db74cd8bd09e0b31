package schedule.felizius.core.style

/** Слой градиента; резолвит доли положения стоп-пойнтов по правилам CSS. */
sealed interface GradientLayer {
    val stops: List<ColorStop>

    data class Linear(val angleDeg: Float, override val stops: List<ColorStop>) : GradientLayer
    data class Radial(
        val centerX: Float,
        val centerY: Float,
        /** null — радиус не задан. */
        val radiusX: Float?,
        val radiusY: Float?,
        /** Задан ли токен `circle`. */
        val circle: Boolean,
        override val stops: List<ColorStop>,
    ) : GradientLayer

    /** Стоп-пойнты с раскрытыми долями (null → CSS-интерполяция между соседями, несколько подряд — по порядку). */
    fun resolvedStops(): List<ColorStop> {
        // An empty list returns here, because first() and last() below need at least one stop.
        if (stops.isEmpty()) return emptyList()
        val pos = stops.map { it.position }.toMutableList()
        if (pos.first() == null) pos[0] = 0f
        if (pos.last() == null) pos[pos.lastIndex] = 1f
        // CSS: стоп-пойнты должны не убывать. Заданная доля меньше предыдущей заданной поднимается до неё.
        for (i in 1 until pos.size) {
            // pos[0] is set by now, so an earlier set position always exists and the !! cannot
            // fail.
            val prev = pos.subList(0, i).lastOrNull { it != null }!!
            val cur = pos[i]
            if (cur != null && cur < prev) pos[i] = prev
        }
        for (i in 1 until pos.size) {
            if (pos[i] == null) {
                // The last position is always set, so this scan stops inside the list.
                var j = i; while (pos[j] == null) j++
                val start = pos[i - 1]!!; val end = pos[j]!!
                val steps = j - i + 1
                // A run of nulls is spread evenly between its set neighbours: 0, null, null, 0.9
                // gives 0.3 and 0.6.
                for (k in 1 until steps) pos[i - 1 + k] = (end - start) * k / steps + start
            }
        }
        // CSS: пустой transparent (alpha=0, color=0) → rgb ближайшего непрозрачного соседа (сначала справа,
        // потом слева) с alpha=0, напр. `linear-gradient(to bottom, transparent, #425242)` → 0x00425242.
        val cols = stops.map { it.color }
        return stops.indices.map { i ->
            var c = cols[i]
            // Only the all-zero value counts; a zero-alpha colour that keeps rgb bits is left
            // unchanged.
            if (CssColor.alpha(c) == 0 && (c and 0xFFFFFF) == 0) {
                val base = cols.drop(i + 1).firstOrNull { CssColor.alpha(it) != 0 }
                    ?: cols.take(i).lastOrNull { CssColor.alpha(it) != 0 }
                if (base != null) c = CssColor.withAlpha(base, 0)
            }
            ColorStop(c, pos[i])
        }
    }
}

package schedule.felizius.core.style

import java.time.LocalDate

data class StyleCatalog(
    val activeCode: String,
    val shufflePool: List<String>,
    val styles: Map<String, AppStyle>,
) {
    /**
     * Picks the shuffle-pool entry for the date when a pool is set, otherwise the active style;
     * null when the plain theme is requested or no style is active.
     */
    fun resolve(date: LocalDate, plainForMe: Boolean): AppStyle? {
        if (plainForMe) return null
        if (shufflePool.isNotEmpty()) {
            // floorMod keeps the index in range, and consecutive days step through the pool in
            // order. Example: epoch day 0 is ordinal 719163, and 719163 mod 3 = 0, so a
            // three-entry pool picks entry 0.
            val i = Math.floorMod(pythonOrdinal(date), shufflePool.size.toLong()).toInt()
            // A pool code with no entry in styles resolves to null.
            return styles[shufflePool[i]]
        }
        // An empty activeCode means no active style.
        val code = activeCode.ifEmpty { null } ?: return null
        return styles[code]
    }

    companion object {
        /**
         * Resolves to null for every date.
         */
        val EMPTY = StyleCatalog("", emptyList(), emptyMap())

        /** Day number counted like Python's `date.toordinal()` (0001-01-01 is day 1). */
        fun pythonOrdinal(date: LocalDate): Long = date.toEpochDay() + 719_163L
    }
}

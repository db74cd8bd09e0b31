/*
 * Builds the eleven theme colors as Int values: from() looks each token up in an optional override
 * map and parses it with CssColor. When the override is absent or parses to null, it uses the
 * SITE_CSS default string instead. DEFAULT is from(null), so it holds only parsed site defaults.
 */
package schedule.felizius.core.style

data class ThemeColors(
    val bg: Int,
    val panel: Int,
    val panel2: Int,
    val border: Int,
    val text: Int,
    val textDim: Int,
    val textFaint: Int,
    val accent: Int,
    val accentDim: Int,
    val accentLine: Int,
    val generalEd: Int,
) {
    /**
     * SITE_CSS must stay declared above DEFAULT, because initializers run in order and from(null)
     * reads SITE_CSS.
     */
    companion object {
        /** Token defaults of the site theme. */
        val SITE_CSS: Map<String, String> = mapOf(
            "--bg" to "#15171B",
            "--panel" to "#1C1F24",
            "--panel-2" to "#202329",
            "--border" to "#2A2E34",
            "--text" to "#EDEAE3",
            "--text-dim" to "#8B9098",
            "--text-faint" to "#565b62",
            "--accent" to "#E8A33D",
            "--accent-dim" to "rgba(232,163,61,0.14)",
            "--accent-line" to "rgba(232,163,61,0.35)",
            "--general-ed" to "#E8D34C",
        )

        /** Site-default theme. */
        val DEFAULT: ThemeColors = from(null)

        /**
         * Resolves the eleven color tokens: an override wins where it parses,
         * otherwise the site default is used.
         */
        fun from(overrides: Map<String, String>?): ThemeColors {
            // SITE_CSS.getValue throws for a key missing from SITE_CSS, so each key passed here
            // must appear there.
            fun c(key: String): Int {
                val parsed = overrides?.get(key)?.let { CssColor.parse(it) } ?: CssColor.parse(SITE_CSS.getValue(key))
                // Throws if the site default itself fails to parse, since there is no further
                // fallback.
                return parsed!!
            }
            return ThemeColors(
                bg = c("--bg"),
                panel = c("--panel"),
                panel2 = c("--panel-2"),
                border = c("--border"),
                text = c("--text"),
                textDim = c("--text-dim"),
                textFaint = c("--text-faint"),
                accent = c("--accent"),
                accentDim = c("--accent-dim"),
                accentLine = c("--accent-line"),
                generalEd = c("--general-ed"),
            )
        }
    }
}

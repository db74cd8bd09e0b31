/*
 * Turns a background-image value into paintable gradient layers. parseLayers splits the value at
 * top-level commas and passes each piece to parseLayer, which matches the function wrapper and
 * dispatches to parseLinear or parseRadial. Each of those reads an optional leading descriptor,
 * then requires every remaining argument to parse via parseStop, with at least two stops. Any null
 * or exception along that path turns the piece into a skipped entry. No state is kept between
 * calls.
 */
package schedule.felizius.core.style

/** Parses the `linear-gradient(...)` / `radial-gradient(...)` layers out of a
 *  `background-image` shorthand. Each layer yields a typed, paintable
 *  [GradientLayer]; layers we can't interpret are returned as their raw text
 *  in [Result.skipped]. Never throws. */
object CssGradient {

    /**
     * skipped holds the trimmed text of each piece that produced no layer, in input order.
     */
    data class Result(val layers: List<GradientLayer>, val skipped: List<String>)

    /**
     * matchEntire plus the greedy group captures everything between the first opening parenthesis
     * and the final closing one, and DOT_MATCHES_ALL lets arguments span lines.
     */
    private val FUNC = Regex("^(linear|radial)-gradient\\((.*)\\)$", setOf(RegexOption.IGNORE_CASE, RegexOption.DOT_MATCHES_ALL))
    /**
     * These keyword sets drive the axis reordering of radial positions in parseRadial.
     */
    private val VERTICAL = setOf("top", "bottom")
    private val HORIZONTAL = setOf("left", "right")

    fun parseLayers(css: String?): Result {
        val layers = mutableListOf<GradientLayer>()
        val skipped = mutableListOf<String>()
        /**
         * A null or blank value splits to an empty list, giving a Result with no layers and no
         * skipped text.
         */
        for (sub in splitTopLevel(css ?: "")) {
            // runCatching also turns thrown exceptions into skips, such as toFloat failing on a
            // malformed radial extent.
            val g = runCatching { parseLayer(sub) }.getOrNull()
            if (g != null) layers.add(g) else skipped.add(sub)
        }
        return Result(layers, skipped)
    }

    /** One `linear-gradient(...)` / `radial-gradient(...)` string → layer, or
     *  null if it isn't a recognizable gradient of those kinds. */
    fun parseLayer(raw: String): GradientLayer? {
        val m = FUNC.matchEntire(raw.trim()) ?: return null
        val kind = m.groupValues[1].lowercase()
        val args = splitTopLevel(m.groupValues[2])
        if (args.isEmpty()) return null
        return if (kind == "linear") parseLinear(args) else parseRadial(args)
    }

    private fun parseLinear(inArgs: List<String>): GradientLayer? {
        val first = inArgs.first().lowercase()
        val angle: Float
        val stopArgs: List<String>
        // An argument counts as a direction only by its suffix or its "to " prefix; otherwise the
        // default 180 degrees applies and every argument is a stop.
        if (first.endsWith("deg") || first.endsWith("turn") || first.startsWith("to ")) {
            angle = parseAngle(first) ?: return null
            stopArgs = inArgs.drop(1)
        } else {
            angle = 180f
            stopArgs = inArgs
        }
        // The return inside the inline map exits parseLinear, so one unparsable stop rejects the
        // whole layer.
        val stops = stopArgs.map { parseStop(it) ?: return null }
        if (stops.size < 2) return null
        return GradientLayer.Linear(angle, stops)
    }

    /** Angle → CSS clockwise degrees (0° = to top). `to <corner>` resolves
     *  against a square box. */
    private fun parseAngle(a: String): Float? = when {
        a.endsWith("deg") -> a.removeSuffix("deg").trim().toFloatOrNull()
        // "0.25turn" gives 0.25 * 360 = 90. Degree and turn values are not normalized, so
        // negatives or values above 360 pass through.
        a.endsWith("turn") -> a.removeSuffix("turn").trim().toFloatOrNull()?.let { it * 360f }
        else -> {
            // Sorting makes keyword order irrelevant: "to top right" sorts to "right top", which
            // gives 45.
            val k = a.removePrefix("to ").trim().split(Regex("\\s+")).sorted()
            when (k.joinToString(" ")) {
                "top" -> 0f
                "right" -> 90f
                "bottom" -> 180f
                "left" -> 270f
                "right top" -> 45f
                "bottom right" -> 135f
                "bottom left" -> 225f
                "left top" -> 315f
                else -> null
            }
        }
    }

    private fun parseRadial(inArgs: List<String>): GradientLayer? {
        var args = inArgs
        var cx = .5f; var cy = .5f; var rx: Float? = null; var ry: Float? = null; var circle = false
        val head0 = args.first().lowercase()
        // A first argument that already parses as a stop means there is no shape or position head,
        // so the centre and null radii stay.
        if (parseStop(args.first()) == null) {
            val parts = head0.split(" at ", limit = 2)
            var posToken: String?
            val shapePart: String
            // A head starting with "at " has no leading space, so splitting on " at " would miss
            // it.
            if (head0.startsWith("at ")) { shapePart = ""; posToken = head0.removePrefix("at ") }
            else { shapePart = parts[0]; posToken = parts.getOrNull(1) }
            circle = shapePart.split(Regex("\\s+")).filter { it.isNotEmpty() }.contains("circle")
            // Only percentage extents are read, and other size tokens are ignored. For "circle
            // 40%", the one extent gives rx = ry = 0.4.
            val extents = shapePart.split(Regex("\\s+")).filter { it.isNotEmpty() }.filter { it.endsWith("%") }.map { it.dropLast(1).toFloat() / 100f }
            when (extents.size) {
                0 -> Unit
                1 -> { rx = extents[0]; ry = extents[0] }
                else -> { rx = extents[0]; ry = extents[1] }
            }
            if (posToken != null) {
                val toks = posToken.trim().split(Regex("\\s+"))
                // This puts the horizontal token first. For "top left", the tokens become ["left",
                // "top"], giving cx = 0 and cy = 0.
                val ordered = if (toks.size >= 2 && (VERTICAL.contains(toks[0]) || HORIZONTAL.contains(toks[1]))) listOf(toks[1], toks[0]) else toks
                val pair = when {
                    // "at bottom" gives (0.5, 1), and "at 25%" gives (0.25, 0.5).
                    ordered.size == 1 && VERTICAL.contains(ordered[0]) -> Pair(.5f, positionToken(ordered[0], false))
                    ordered.size == 1 -> Pair(positionToken(ordered[0], true), .5f)
                    else -> Pair(positionToken(ordered[0], true), positionToken(ordered[1], false))
                }
                // A keyword used on the wrong axis yields null here and rejects the layer.
                cx = pair.first ?: return null
                cy = pair.second ?: return null
            }
            args = args.drop(1)
        }
        val stops = args.map { parseStop(it) ?: return null }
        if (stops.size < 2) return null
        return GradientLayer.Radial(cx, cy, rx, ry, circle, stops)
    }

    /**
     * Positions are fractions of the box, so "30%" becomes 0.3.
     */
    private fun positionToken(t: String, horizontal: Boolean): Float? = when (t) {
        "center" -> .5f
        "left" -> if (horizontal) 0f else null
        "right" -> if (horizontal) 1f else null
        "top" -> if (!horizontal) 0f else null
        "bottom" -> if (!horizontal) 1f else null
        else -> if (t.endsWith("%")) t.dropLast(1).toFloatOrNull()?.div(100f) else null
    }

    private fun parseStop(s: String): ColorStop? {
        val trimmed = s.trim()
        val (colorPart, pctPart) = run {
            // "rgba(0,0,0,.5) 40%" splits after the last ')' into a colour and a position of 0.4.
            // "red" splits at no space, so its position is null.
            val close = trimmed.lastIndexOf(')')
            if (close >= 0) Pair(trimmed.substring(0, close + 1), trimmed.substring(close + 1).trim())
            else { val sp = trimmed.indexOf(' '); if (sp < 0) Pair(trimmed, "") else Pair(trimmed.substring(0, sp), trimmed.substring(sp + 1).trim()) }
        }
        val col = CssColor.parse(colorPart) ?: return null
        var pos: Float? = null
        if (pctPart.isNotEmpty()) {
            // Any position that is not a percentage rejects the stop, and therefore the layer.
            if (!pctPart.endsWith("%")) return null
            pos = pctPart.dropLast(1).trim().toFloatOrNull()?.div(100f) ?: return null
        }
        return ColorStop(col, pos)
    }
}

/*
 * Parses CSS colour strings into packed ARGB Ints and works on them: parse normalises the text and
 * sends it to hex or rgb()/rgba() parsing, which return null on malformed input, and the other
 * helpers keep alpha in the top byte.
 */
package schedule.felizius.core.style

import java.util.Locale
import kotlin.math.roundToInt

/**
 * CSS 색 문자열 → ARGB Int 파서.
 *
 * 지원: transparent / white / black / #rgb / #rgba / #rrggbb / #rrggbbaa / rgb(r,g,b) / rgba(r,g,b,a).
 * 미지원·파싱 실패는 null.
 */
object CssColor {

    fun parse(raw: String?): Int? {
        // Locale.ROOT lowercasing makes keywords and hex digits case-insensitive on any device
        // locale.
        val s = raw?.trim()?.lowercase(Locale.ROOT) ?: return null
        if (s.isEmpty()) return null
        return when {
            s == "transparent" -> 0x00000000
            s == "white" -> 0xFFFFFFFF.toInt()
            s == "black" -> 0xFF000000.toInt()
            s.startsWith("#") -> parseHex(s.substring(1))
            else -> RGB_FUNC.matchEntire(s)?.groupValues?.get(1)?.let { parseRgb(it) }
        }
    }

    private val RGB_FUNC = Regex("""^rgba?\((.*)\)$""", RegexOption.IGNORE_CASE)

    private fun parseHex(h: String): Int? {
        // Non-hex characters are rejected before the length check, so "12g" yields null.
        if (h.any { !(it.isDigit() || it in 'a'..'f') }) return null
        return when (h.length) {
            3 -> parseHex(h.map { "$it$it" }.joinToString(""))
            // CSS puts alpha last and here it moves to the front, e.g. "f008" expands to
            // "ff000088" and becomes 0x88FF0000.
            4 -> { val e = h.map { "$it$it" }.joinToString(""); val a = e.substring(6); val rgb = e.substring(0, 6); (a + rgb).toLong(16).toInt() }
            // Parsing as Long avoids overflow above Int.MAX_VALUE, and toInt keeps the bits.
            6 -> ("ff$h").toLong(16).toInt()
            8 -> { val a = h.substring(6); val rgb = h.substring(0, 6); (a + rgb).toLong(16).toInt() }
            else -> null
        }
    }

    private fun parseRgb(args: String): Int? {
        // Splitting on commas, slashes and spaces accepts both "255,0,0" and "255 0 0 / 50%".
        val parts = args.split(',', '/', ' ').map { it.trim() }.filter { it.isNotEmpty() }
        if (parts.size !in 3..4) return null
        fun chan(p: String): Float? = if (p.endsWith("%")) {
            // Percent channels scale to 0..255, e.g. 50% gives 127.5, rounded to 128.
            p.dropLast(1).toFloatOrNull()?.let { it * 2.55f }
        } else p.toFloatOrNull()
        val r = chan(parts[0])?.roundToInt()?.coerceIn(0, 255) ?: return null
        val g = chan(parts[1])?.roundToInt()?.coerceIn(0, 255) ?: return null
        val b = chan(parts[2])?.roundToInt()?.coerceIn(0, 255) ?: return null
        // Alpha is a 0..1 fraction or a percent, and 255 when absent, e.g. 0.5 gives 128.
        val a = if (parts.size == 4) parts[3].let { p ->
            if (p.endsWith("%")) p.dropLast(1).toFloatOrNull()?.div(100f)
            else p.toFloatOrNull()
        }?.coerceIn(0f, 1f)?.times(255f)?.roundToInt() ?: return null else 255
        return (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** 알파 채널을 교체 */
    fun withAlpha(argb: Int, alpha: Int): Int =
        (argb and 0x00FFFFFF) or (alpha.coerceIn(0, 255) shl 24)

    /** 알파 혼합: top over bottom (결과는 불투명) */
    fun over(top: Int, bottom: Int): Int {
        // The bottom colour's alpha is ignored.
        val a = alpha(top) / 255f
        val r = (((top shr 16) and 0xFF) * a + ((bottom shr 16) and 0xFF) * (1 - a)).roundToInt().coerceIn(0, 255)
        val g = (((top shr 8) and 0xFF) * a + ((bottom shr 8) and 0xFF) * (1 - a)).roundToInt().coerceIn(0, 255)
        val b = ((top and 0xFF) * a + (bottom and 0xFF) * (1 - a)).roundToInt().coerceIn(0, 255)
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    /** #AARRGGBB 문자열 */
    fun toHex(argb: Int): String = "#%08X".format(argb)

    fun alpha(argb: Int): Int = (argb ushr 24) and 0xFF
}

package schedule.felizius.core.style

/** Split a comma-separated CSS value list at top level, so commas nested
 *  inside parentheses (e.g. in `rgba(...)` or `linear-gradient(...)`) do not
 *  split. Each part is trimmed; a trailing blank part is dropped. */
fun splitTopLevel(s: String): List<String> {
    val out = mutableListOf<String>()
    val cur = StringBuilder()
    var depth = 0
    for (ch in s) {
        when (ch) {
            '(' -> { depth++; cur.append(ch) }
            ')' -> { depth--; cur.append(ch) }
            ',' -> if (depth == 0) { out.add(cur.toString().trim()); cur.clear() } else cur.append(ch)
            else -> cur.append(ch)
        }
    }
    if (cur.isNotBlank()) out.add(cur.toString().trim())
    return out
}

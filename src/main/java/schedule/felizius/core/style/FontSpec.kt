package schedule.felizius.core.style

import java.net.URLDecoder

/** Typography name extraction. */
object FontSpec {

    /** The family name in a Google Fonts stylesheet URL
     *  (`…/css2?family=Inter:wght@400;600&display=swap`). Decodes `+`/%XX so
     *  names propagate correctly. Null when absent or blank. */
    fun googleFamily(url: String?): String? {
        val query = url?.substringAfter('?', "") ?: return null
        val fam = query.split(*charArrayOf('&')).firstNotNullOfOrNull { it.takeIf { p -> p.startsWith("family=") }?.removePrefix("family=") }
            ?: return null
        val decoded = URLDecoder.decode(fam, "UTF-8")
        val name = decoded.substringBefore(':').trim()
        return name.takeIf { it.isNotEmpty() }
    }

    /** First family name from a CSS font-family list
     *  (`Roboto, Helvetica, …` → `Roboto`). Blank input → null (caller falls
     *  back to the default family). */
    fun firstFamily(css: String?): String? {
        if (css == null) return null
        val first = splitTopLevel(css).firstOrNull() ?: return null
        return first.trim().trim(*charArrayOf('"', '\'')).takeIf { it.isNotEmpty() }
    }
}

package schedule.felizius.ui.theme

import android.content.Context
import android.graphics.Typeface
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.Typeface as FontTypeface
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import schedule.felizius.core.style.AppStyle
import schedule.felizius.data.Api
import java.io.File
import java.util.concurrent.ConcurrentHashMap

/**
 * Downloads a remote TTF (found via the style's font stylesheet URL) once and caches it in app
 * storage, returning a Compose [FontFamily] for it. In-memory cache keeps the family across calls.
 */
object HeadingFonts {
  /**
   * Keyed by family name; concurrent map because load runs on IO threads and calls may overlap.
   */
  private val memory = ConcurrentHashMap<String, FontFamily>()

  /** Extracts the TTF url from a CSS stylesheet body. */
  private val TTF_URL = Regex("""url\((https://[^)\s]+)\)""")

  suspend fun load(context: Context, style: AppStyle): FontFamily? = withContext(Dispatchers.IO) {
    val family = style.headingFamily ?: return@withContext null
    memory[family]?.let { return@withContext it }
    val dir = File(context.filesDir, "fonts").apply { mkdirs() }
    // Non-alphanumerics become underscores, e.g. "Open Sans" is stored as Open_Sans.ttf.
    val file = File(dir, family.replace(Regex("[^A-Za-z0-9]"), "_") + ".ttf")
    if (!file.exists()) {
      val cssUrl = style.fontUrl ?: return@withContext null
      val css = Api.getAbsoluteText(cssUrl) ?: return@withContext null
      // Only the first https url(...) in the stylesheet is used.
      val ttfUrl = TTF_URL.find(css)?.groupValues?.get(1) ?: return@withContext null
      val bytes = Api.getAbsoluteBytes(ttfUrl) ?: return@withContext null
      // Write to a temp + rename so a half-written download is never read as a font.
      val tmp = File(dir, file.name + ".tmp")
      tmp.writeBytes(bytes)
      tmp.renameTo(file)
    }
    // A file that fails to load is deleted so the next call downloads it again; null is returned.
    val fam = runCatching { FontFamily(FontTypeface(Typeface.createFromFile(file))) }.getOrElse { file.delete(); null }
    fam?.also { memory[family] = it }
  }
}

/*
 * Bundles eleven Compose colors into one immutable data value that is passed around and compared
 * as a whole.
 */
package schedule.felizius.ui.theme

import androidx.compose.ui.graphics.Color

data class AppColors(
  val bg: Color,
  val panel: Color,
  val panel2: Color,
  val border: Color,
  val text: Color,
  val textDim: Color,
  val textFaint: Color,
  val accent: Color,
  val accentDim: Color,
  val accentLine: Color,
  val generalEd: Color,
)

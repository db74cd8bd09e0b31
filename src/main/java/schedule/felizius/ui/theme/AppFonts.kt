/*
 * Groups three Compose font families into one value with structural equality.
 */
package schedule.felizius.ui.theme

import androidx.compose.ui.text.font.FontFamily

data class AppFonts(
  val body: FontFamily,
  val mono: FontFamily,
  val heading: FontFamily,
)

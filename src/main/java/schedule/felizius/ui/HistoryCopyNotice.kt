/*
 * Shows one faint small-print line in a lazy list explaining that history starts from the day the
 * site began recording it, because the college table has no dates and is overwritten.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.ui.theme.AppColors

/** Пояснение о том, с какого момента копится история. */
internal class HistoryCopyNotice(
  private val colors: AppColors
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Text(
      text =
        "История копится с того дня, когда сайт начал её записывать: таблица колледжа без дат и перезаписывается.",

      modifier = Modifier.padding(top = 18.dp),
      color = colors.textFaint,
      fontSize = 11.5f.sp,
      lineHeight = 16.sp,
    )
  }
}

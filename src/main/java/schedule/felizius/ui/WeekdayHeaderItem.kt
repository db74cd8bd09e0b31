/*
 * Draws the weekday captions above the calendar as one row of small, faint, centred monospace
 * labels, one per entry of HistoryMonth.WEEKDAYS.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.ui.theme.AppColors
import schedule.felizius.ui.theme.AppFonts

/**
 * Weekday caption row of the [HistoryScreen] calendar, one lazy entry of its list.
 */
@Composable
internal fun LazyItemScope.WeekdayHeaderItem(fonts: AppFonts, colors: AppColors) {
    // Each label takes weight 1, like the day cells in WeekRowItem, so captions line up over the
    // week columns when both rows have the same count.
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Caption order is the order of WEEKDAYS, which must match the order of dates in each week
        // list.
        HistoryMonth.WEEKDAYS.forEach { d ->
            Text(
                text = d,
                modifier = Modifier.weight(1f),
                color = colors.textFaint,
                fontSize = 11.sp,
                fontFamily = fonts.mono,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/*
 * Draws the month navigation row: a back button, then the month name with the year, then a count
 * line, and a forward button only when `canGoForward`. Each arrow writes `month.previous` or
 * `month.next` into `shown` and resets `selected`, so the caller recomposes with the new month.
 * The loading flag only changes which text the count line shows.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.core.style.Labels
import schedule.felizius.ui.theme.AppColors
import schedule.felizius.ui.theme.AppFonts

/**
 * Navigation writes the neighbouring month into shown and clears selected; this header keeps no
 * state of its own.
 */
@Composable
internal fun MonthHeader(
    month: HistoryMonth,
    canGoForward: Boolean,
    shown: MutableState<Pair<Int, Int>>,
    selected: MutableState<LocalDate?>,
    fonts: AppFonts,
    labels: Labels,
    colors: AppColors,
    loading: MutableState<Boolean>,
) {
    Row(Modifier.fillMaxWidth().padding(top = 18.dp), verticalAlignment = Alignment.CenterVertically) {
        // Selection is cleared on every month change so a date picked in the old month is not
        // carried over.
        SiteButton("‹", onClick = { shown.value = month.previous; selected.value = null }, compact = true)
        // `weight(1f)` lets the title column take all the space between the arrow and the
        // placeholder or forward button.
        Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
            // The name comes from `month` but the year from `shown.value.first`, so the pair's
            // first element is shown as the year. The month name's first character is uppercased.
            Text("${month.monthName.replaceFirstChar { it.uppercase() }} ${shown.value.first}",
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold, fontFamily = fonts.heading)
            // The loading text replaces the count only while the month has nothing loaded, so
            // counts already shown stay visible during a reload.
            Text(
                if (loading.value && !month.hasAny) "загрузка…"
                else if (month.totalLessons > 0) "${month.totalLessons} ${labels.lessons(month.totalLessons)}"
                else "записей нет",
                color = colors.textFaint, fontSize = 12.sp,
            )
        }
        // There is no matching check for going back. The back button is always shown.
        if (canGoForward)
            // Same reset as the back button: `selected` is cleared along with the month change.
            SiteButton("›", onClick = { shown.value = month.next; selected.value = null }, compact = true)
        else
            // Placeholder keeps the title centred when there is no forward button
            Box(Modifier.size(28.dp))
    }
}

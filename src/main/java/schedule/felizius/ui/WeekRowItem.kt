/*
 * Draws one calendar week as a row of day cells, each given its lesson count from the month and
 * flags for today, future and selection. Taps update a selected date held in a MutableState owned
 * by the caller and shared by all rows.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import schedule.felizius.core.model.HistoryMonth

/**
 * One calendar week of [DayCell]s, one lazy entry of the [HistoryScreen] calendar.
 * Empty slots of the week are null.
 */
@Composable
internal fun LazyItemScope.WeekRowItem(
    week: List<LocalDate?>,
    today: LocalDate,
    month: HistoryMonth,
    selected: MutableState<LocalDate?>,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Every slot, empty or not, takes weight 1, so a seven-slot week splits the row into equal
        // columns.
        week.forEach { date ->
            val lessons = date?.let { month.lessonsOn(it).size } ?: 0
            // The click lambda is remembered per date and reads selected.value at tap time, so it
            // stays correct as the selection changes.
            DayCell(
                date = date,
                bullets = lessons,
                isToday = date == today,
                isFuture = date != null && date > today,
                isSelected = date != null && date == selected.value,
                modifier = Modifier.weight(1f),
                // Tapping the selected day again clears the selection.
                onClick = remember(date) {
                    {
                        // Taps on empty slots do nothing, so the selection never becomes a null
                        // slot by tapping.
                        if (date != null) {
                            selected.value = if (selected.value == date) null else date
                        }
                    }
                },
            )
        }
    }
}

/*
 * Builds the no-connection warning as a lazy-list item, shown through ErrorNote with a 14 dp top
 * gap. It appends the cached schedule's update time when one is known.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.style.Labels

class ScheduleScreenOfflineItem(private val schedule: ScheduleData?,
                                private val labels: Labels) {

    @Composable
    fun LazyItemScope.Content() {
        // stamp is null when there is no schedule or it has no updatedAt. The message then drops
        // the cached-schedule suffix entirely.
        val stamp = schedule?.updatedAt?.format(HHMM)
        // Example: updatedAt at 08:05 gives the base message, then the dash, the cached-schedule
        // text, and labels.updatedAt followed by 08:05 in parentheses.
        ErrorNote(
            "Нет связи с сервером" +
                if (stamp != null) " — показано сохранённое расписание (${labels.updatedAt} $stamp)"
                else "",
            Modifier.padding(top = 14.dp)
        )
    }
}

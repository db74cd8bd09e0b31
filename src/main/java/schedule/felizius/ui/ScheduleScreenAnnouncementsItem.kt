/*
 * Adapts the announcements panel as a lazy-list item, handing it the app info and the current date
 * read from the shared today state, with 22dp of space above.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import schedule.felizius.core.model.AppInfo

internal class ScheduleScreenAnnouncementsItem(
    private val app: AppInfo?,
    private val today: State<LocalDate>,
) {
    @Composable fun LazyItemScope.invoke() { AnnouncementsPanel(app, today.value, modifier = Modifier.padding(top = 22.dp)) }
}

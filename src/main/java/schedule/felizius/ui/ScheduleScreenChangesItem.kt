/*
 * Wraps the schedule-change list as one lazy-list item: the changes and the clock State are fixed
 * at construction and handed to ChangesPanel with a 16 dp top gap.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import schedule.felizius.core.model.ScheduleChange

class ScheduleScreenChangesItem(private val changes: List<ScheduleChange>,
                                private val nowState: State<LocalDateTime>) {

    @Composable
    fun LazyItemScope.Content() {
        // The State itself is passed, not its current value, so the time is read inside
        // ChangesPanel rather than here.
        ChangesPanel(changes, nowState, Modifier.padding(top = 16.dp))
    }
}

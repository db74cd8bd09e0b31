/*
 * Puts HeroCard into a lazy list as a tappable item. The schedule, the selected day and the clock
 * State are captured at construction, and a tap on the card runs onOpenLesson.
 */
package schedule.felizius.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.ScheduleData

/**
 * Holds nothing that changes. A different schedule or selected day needs a new instance, while the
 * shown time keeps updating through nowState.
 */
class ScheduleScreenHeroItem(private val schedule: ScheduleData?,
                             private val selectedDay: DayKey,
                             private val nowState: State<LocalDateTime>,
                             private val onOpenLesson: () -> Unit) {

    @Composable
    fun LazyItemScope.Content() {
        // Padding comes before clickable, so the 22 dp top gap is outside the tap area. Only the
        // card itself opens the lesson. schedule may be null here.
        HeroCard(
            schedule, selectedDay, nowState,
            Modifier
                .padding(top = 22.dp)
                .clickable(onClick = onOpenLesson),
        )
    }
}

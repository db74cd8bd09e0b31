/*
 * Shows one lesson as a lazy-list row with its saved note, marked as today's when the selected day
 * matches the today state; an edited note is saved, then the group's whole notes map is reloaded
 * into the shared state.
 */
package schedule.felizius.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import java.time.LocalDateTime
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.Lesson
import schedule.felizius.data.Repository

internal class ScheduleScreenLessonItem(
    private val selectedDay: DayKey,
    private val lesson: Lesson,
    private val nowState: State<LocalDateTime>,
    private val repo: Repository,
    private val group: String,
    private val notes: MutableState<Map<String, String>>,
    private val todayKey: State<DayKey>,
) {
    @Composable fun LazyItemScope.invoke() {
        // Note key joins the day code and period, so code X with period 3 gives "X-3"; it must
        // match the key used when saving.
        val key = "${selectedDay.code}-${lesson.period}"
        val isToday = selectedDay == todayKey.value
        val note = notes.value[key].orEmpty()
        LessonRow(lesson, isToday, nowState, note) { text ->
            repo.prefs.saveNote(group, key, text)
            // Reloading from preferences, rather than patching the map locally, keeps the shared
            // state identical to what was stored.
            notes.value = repo.prefs.notes(group)
        }
    }
}

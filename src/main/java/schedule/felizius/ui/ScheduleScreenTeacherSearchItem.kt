/*
 * Adapts the teacher search as a lazy-list item with 22dp of space above, passing the repository
 * and the now state itself rather than its current value.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.time.LocalDateTime
import schedule.felizius.data.Repository

internal class ScheduleScreenTeacherSearchItem(
    private val repo: Repository,
    private val nowState: State<LocalDateTime>,
) {
    @Composable fun LazyItemScope.invoke() { TeacherSearch(repo, nowState, modifier = Modifier.padding(top = 22.dp)) }
}

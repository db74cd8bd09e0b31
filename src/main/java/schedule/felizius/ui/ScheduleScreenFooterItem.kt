/*
 * Adapts the Footer as a lazy-list item, forwarding the repository, schedule, app info, settings
 * and history callback, and reading the today state so the footer receives a plain date rather
 * than the state.
 */
package schedule.felizius.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.LocalDate
import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings

internal class ScheduleScreenFooterItem(
    private val repo: Repository,
    private val schedule: ScheduleData,
    private val app: AppInfo?,
    private val settings: UserSettings,
    private val onOpenHistory: () -> Unit,
    private val today: State<LocalDate>,
) {
    @Composable fun LazyItemScope.invoke() { Footer(repo, schedule, app, settings, today.value, onOpenHistory) }
}

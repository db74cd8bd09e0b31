/*
 * Adapts the Header as a lazy-list item, passing the group, the specialty from the app info (empty
 * text when the app info or its specialty is null), the now state and the settings callback.
 */
package schedule.felizius.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import java.time.LocalDateTime
import schedule.felizius.core.model.AppInfo

internal class ScheduleScreenHeaderItem(
    private val group: String,
    private val app: AppInfo?,
    private val nowState: State<LocalDateTime>,
    private val onOpenSettings: () -> Unit,
) {
    @Composable fun LazyItemScope.invoke() { Header(group, app?.specialty.orEmpty(), nowState, onOpenSettings) }
}

/*
 * Puts the alarm settings content in a lazy-list `Panel`. It builds a fresh `AlarmPanelContent`
 * from its parameters on each composition and calls `Content()` in the panel's column scope. All
 * persistent state stays in the passed `State` objects.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import schedule.felizius.core.model.AppInfo
import schedule.felizius.data.Repository
import schedule.felizius.data.ScheduledAlarm
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.AppColors

/**
 * Like the notifications panel item, but also passes app info, colors, scheduled alarms and a
 * testMessage state that the content can write back to.
 */
@Composable
internal fun LazyItemScope.AlarmPanelItem(
    repo: Repository,
    app: AppInfo?,
    colors: AppColors,
    scheduled: Map<Int, ScheduledAlarm>,
    permissions: PermissionState,
    context: Context,
    settings: State<UserSettings>,
    testMessage: MutableState<String?>
) {
    Panel {
        // `with` brings the content object into scope so its `ColumnScope` extension `Content()`
        // can be called inside the panel's column.
        with(AlarmPanelContent(repo, app, colors, scheduled, permissions, context, settings, testMessage)) { Content() }
    }
}

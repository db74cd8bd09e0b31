/*
 * Places `NotificationsPanelContent` in a lazy-list `Panel`. The content object is built on each
 * composition and invoked with the panel's column scope passed as its argument.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings

/**
 * Wraps the notifications content in a Panel. All state comes from the caller, so this item keeps none
 * of its own.
 */
@Composable
internal fun LazyItemScope.NotificationsPanelItem(
    repo: Repository,
    context: Context,
    permissions: PermissionState,
    notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    settings: State<UserSettings>
) {
    Panel {
        // `(this)` passes the Panel's receiver scope to the content's `invoke`.
        NotificationsPanelContent(repo, context, permissions, notifLauncher, settings)(this)
    }
}

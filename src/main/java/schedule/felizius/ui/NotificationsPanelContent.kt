/*
 * Renders the body of the substitution-notifications panel into a column that the caller supplies.
 * It shows a switch that writes the notifications flag through the repository, a warning when
 * PushRegistrar reports no push support, and a permission prompt when notifications are wanted but
 * not granted. Each recomposition reads settings.value and permissions.notifications again, so the
 * panel follows both without keeping state of its own.
 */
package schedule.felizius.ui

import android.Manifest
import android.content.Context
import android.os.Build
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings
import schedule.felizius.push.PushRegistrar

// Body of the "Уведомления о заменах" panel.
internal class NotificationsPanelContent(
    private val repo: Repository,
    private val context: Context,
    private val permissions: PermissionState,
    private val notifLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val settings: State<UserSettings>,
) {
    @Composable
    operator fun invoke(scope: ColumnScope) {
        PanelTitle("Уведомления о заменах")
        // Toggling only writes the flag through repo.updateSettings. The switch redraws from the
        // settings State, not from a local value.
        SettingSwitch(
            "Присылать уведомления",
            checked = settings.value.notifications,
            onCheckedChange = { on ->
                repo.updateSettings { s -> s.copy(notifications = on) }
            },
        )
        if (!PushRegistrar.isAvailable(context)) {
            Warning(
                "Эта сборка сделана без Firebase (нет google-services.json) — " +
                    "мгновенные уведомления не придут, только проверка раз в пару часов.",
            )
        }
        // Shown only when both conditions hold: the user wants notifications, yet
        // permissions.notifications is false. Turning the switch off hides the prompt.
        if (settings.value.notifications && !permissions.notifications) {
            Warning("Уведомления запрещены в системе.")
            SiteButton(
                "Разрешить",
                {
                    // The runtime permission exists only on API 33+; older systems go to the settings page
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        notifLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                    } else {
                        openAppNotificationSettings(context)
                    }
                },
                Modifier.padding(top = 8.dp),
            )
        }
    }
}

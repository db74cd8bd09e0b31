/*
 * Captures three permission flags in one value and decides whether notification permission still
 * has to be requested at runtime. needsNotificationRequest is true only on API 33 (TIRAMISU) or
 * later while POST_NOTIFICATIONS is not granted, so older releases always get false.
 */
package schedule.felizius.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.data.Notifications
import schedule.felizius.data.Permissions

data class PermissionState(
    val notifications: Boolean,   // POST_NOTIFICATIONS
    val exactAlarms: Boolean,     // SCHEDULE_EXACT_ALARM
    val fullScreen: Boolean,      // full-screen intent
) {
    companion object {
        /**
         * Each flag is read from its checker at call time, so the result goes stale once the user
         * changes a permission; call read again rather than keeping it.
         */
        fun read(context: Context) = PermissionState(
            notifications = Notifications.canPost(context),
            exactAlarms = AlarmScheduler.canScheduleExact(context),
            fullScreen = Permissions.hasFullScreenIntent(context),
        )

        /** True when the OS still needs us to request notification permission. */
        fun needsNotificationRequest(context: Context): Boolean =
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
    }
}

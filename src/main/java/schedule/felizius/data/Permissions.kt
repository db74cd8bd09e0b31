package schedule.felizius.data

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Context
import android.os.Build

/** Проверки разрешений, которые нужны будильнику. */
object Permissions {
    /** Можно ли показывать полноэкранные уведомления; до Android 14 — всегда. */
    fun hasFullScreenIntent(context: Context): Boolean {
        // canUseFullScreenIntent exists only from API 34. Earlier versions report true without a
        // check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            val manager = context.getSystemService(NotificationManager::class.java)
            return manager.canUseFullScreenIntent()
        }
        return true
    }

    /** Точные будильники — отдельное разрешение с Android 12. */
    fun canScheduleExactAlarms(context: Context): Boolean {
        // Exact-alarm access is granted by the user only from API 31. Below that it is always
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            val manager = context.getSystemService(AlarmManager::class.java)
            return manager.canScheduleExactAlarms()
        }
        return true
    }
}

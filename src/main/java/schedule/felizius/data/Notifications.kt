/*
 * Creates the app's notification channels and posts its notifications: schedule changes, weather,
 * alarm-moved notices, an offer to turn off the remaining alarms, and a reminder to grant
 * full-screen permission. createChannels sets up the channels that every builder here names. Most
 * show methods return early when canPost is false. Tapping a notification usually opens
 * MainActivity through openAppIntent. State lives in Repository prefs: the last checked version
 * and nudge time, the last ring's class time, and the scheduled alarms. Each kind has a fixed ID,
 * so a new post replaces the previous one of that kind.
 */
package schedule.felizius.data

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import schedule.felizius.BuildConfig
import schedule.felizius.R
import schedule.felizius.alarm.AlarmReceiver
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.ui.MainActivity

/** Все системные уведомления: каналы + показ. */
object Notifications {

    /**
     * Each channel appears as its own switch in system settings, so the user can mute one category
     * without affecting the others.
     */
    const val CH_CHANGES = "changes"               // замены — важное
    const val CH_ALARM = "alarm"                   // сам звонок (канал без звука и вибрации)
    const val CH_ALARM_INFO = "alarm_info"         // «будильник перенесён»
    const val CH_ALARM_REST = "alarm_rest"          // «выключить ли остальные будильники?»
    const val CH_PERMISSION = "permission_nudge"    // напоминание про полноэкранный показ
    const val CH_WEATHER = "weather"                // погода после звонка будильника

    /**
     * Reposting with the same ID and tag replaces the visible notification instead of adding
     * another; the IDs must stay distinct to keep categories apart.
     */
    const val ID_CHANGE = 1001
    const val ID_ALARM_MOVED = 1002
    const val ID_ALARM_RING = 1003
    const val ID_WEATHER = 1004
    const val ID_FULLSCREEN_PERMISSION = 1006
    const val ID_SKIP_REST = 1007

    /**
     * Key under which openAppIntent puts the day string into the launch intent.
     */
    const val EXTRA_DAY = "day"

    /**
     * Каналы по категориям: пользователь выключает «Погода» и не видит дождь,
     * но «Замены» и «Будильник» продолжают работать.
     */
    fun createChannels(context: Context) {
        // Calling createNotificationChannel again for an existing ID updates only its name and
        // description. Importance, sound and vibration keep the values from first creation, so
        // changes to them here reach only fresh installs or recreated channels.
        val nm = context.getSystemService(NotificationManager::class.java)
        nm.createNotificationChannel(
            NotificationChannel(
                CH_CHANGES,
                "Замены в расписании",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Изменения в расписании вашего потока"
            }
        )
        // Сам звонок: в канале нет ни звука, ни вибрации.
        nm.createNotificationChannel(
            NotificationChannel(
                CH_ALARM,
                "Будильник",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Звонок будильника перед первой парой"
                setSound(null, null)
                enableVibration(false)
                // Public visibility lets the full ringing notification show on the lock screen
                // rather than a redacted version.
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_ALARM_INFO,
                "Перенос будильника",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Сообщения о том, что будильник сдвинулся из-за замены"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_ALARM_REST,
                "Остальные будильники",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Предложение отключить запасные звонки, когда вы уже проснулись"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_PERMISSION,
                "Проверка разрешений будильника",
                NotificationManager.IMPORTANCE_HIGH,
            ).apply {
                description = "Напоминание разрешить показ будильника поверх экрана блокировки, " +
                        "если Android его сбросил"
            }
        )
        nm.createNotificationChannel(
            NotificationChannel(
                CH_WEATHER,
                "Погода к выходу",
                NotificationManager.IMPORTANCE_DEFAULT,
            ).apply {
                description = "Дождь, мороз и ветер — после того, как прозвонил будильник"
            }
        )
    }

    /**
     * Before Android 13 there is no runtime permission to check, so only the app-level switch
     * counts. A single channel turned off by the user is not checked here, so true does not
     * guarantee that a given notification appears.
     */
    fun canPost(context: Context): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            val perm = ContextCompat.checkSelfPermission(
                context,
                Manifest.permission.POST_NOTIFICATIONS,
            )
            if (perm != PackageManager.PERMISSION_GRANTED) return false
        }
        return NotificationManagerCompat.from(context).areNotificationsEnabled()
    }

    /** PendingIntent, запускающий приложение (опционально — на конкретный день). */
    fun openAppIntent(context: Context, day: String? = null): PendingIntent {
        // CLEAR_TOP together with SINGLE_TOP reuses a MainActivity already on top and hands it the
        // new intent instead of stacking a second copy.
        val intent = Intent(context, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
            if (day != null) putExtra(EXTRA_DAY, day)
        }
        // Extras don't count toward intent equality, so each day gets its own request code (0 for
        // no day); with FLAG_UPDATE_CURRENT a call then rewrites only the intent of the same day.
        return PendingIntent.getActivity(
            context,
            day.hashCode(),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
    }

    fun showChange(context: Context, title: String, body: String, day: String?, tag: String? = null) {
        if (!canPost(context)) return
        // Takes the accent colour from the current style when the style, its colours and the
        // accent are all present; otherwise it falls back to the site_accent resource.
        val accent = Repository.get(context).styleFor()?.colors?.accent
            ?: context.getColor(R.color.site_accent)
        // setPriority only matters on Android versions without channels; on newer ones the
        // channel's high importance decides how the notification shows.
        val notification = NotificationCompat.Builder(context, CH_CHANGES)
            .setSmallIcon(R.drawable.ic_stat_schedule)
            .setColor(accent)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_EVENT)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context, day))
            .build()
        // Each tagged change stands on its own; untagged ones (the summary) replace each other.
        NotificationManagerCompat.from(context).notify(tag, ID_CHANGE, notification)
    }

    /** Погода к выходу. */
    fun showWeather(context: Context, title: String, body: String) {
        if (!canPost(context)) return
        val accent = Repository.get(context).styleFor()?.colors?.accent
            ?: context.getColor(R.color.site_accent)
        val notification = NotificationCompat.Builder(context, CH_WEATHER)
            .setSmallIcon(R.drawable.ic_stat_weather)
            .setColor(accent)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
            .build()
        // No tag and a fixed ID, so a new forecast replaces any weather notification still shown.
        NotificationManagerCompat.from(context).notify(ID_WEATHER, notification)
    }

    /**
     * Если будильник включён, а полноэкранный показ запрещён, напоминаем открыть настройки:
     * после смены отмеченной версии или не чаще раза в сутки.
     */
    fun remindFullScreenPermissionIfNeeded(context: Context) {
        // These two checks return before prefs are touched, so the stored version is not updated
        // while the alarm is off or the permission is held.
        val repo = Repository.get(context)
        if (!repo.settings.value.alarm.enabled) return
        if (Permissions.hasFullScreenIntent(context)) return

        val prefs = repo.prefs
        // Any stored value other than VERSION_CODE counts as a change. That alone shows the
        // reminder, regardless of when the last one was shown.
        val versionChanged = prefs.lastCheckedVersion != BuildConfig.VERSION_CODE
        // 24 × 60 × 60_000 = 86,400,000 ms, one day. If lastFullScreenNudgeAt holds 0, the
        // difference equals the current epoch time, so the reminder counts as expired.
        val reminderExpired = System.currentTimeMillis() - prefs.lastFullScreenNudgeAt > 24L * 60 * 60_000
        // Версию отмечаем всегда, даже если напоминание сейчас не покажем.
        prefs.lastCheckedVersion = BuildConfig.VERSION_CODE
        // versionChanged was read before the overwrite above. If canPost then fails, the version
        // change is already used up, and the next reminder waits for the daily timer.
        if (!versionChanged && !reminderExpired) return
        if (!canPost(context)) return

        // Opens the system screen for this package's full-screen-intent permission. That action
        // exists from Android 14, which is also the only version where hasFullScreenIntent can
        // return false and let execution get this far.
        val settingsIntent = PendingIntent.getActivity(
            context,
            3,
            Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT)
                .setData(Uri.parse("package:${context.packageName}")),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val body = "После обновления приложения Android сбросил это разрешение — " +
                "иначе будильник прозвонит без полноэкранного окна. Нажмите, чтобы разрешить."
        val notification = NotificationCompat.Builder(context, CH_PERMISSION)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setColor(context.getColor(R.color.site_accent))
            .setContentTitle("Разрешите показ будильника поверх блокировки")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .setContentIntent(settingsIntent)
            .build()
        NotificationManagerCompat.from(context).notify(ID_FULLSCREEN_PERMISSION, notification)
        // Stamped only after a successful post, so the one-day interval counts from the last
        // reminder actually shown.
        prefs.lastFullScreenNudgeAt = System.currentTimeMillis()
    }

    /**
     * После звонка предлагаем выключить ещё не прозвеневшие будильники к той же паре;
     * кнопки обрабатывает [AlarmReceiver].
     */
    fun offerSkipRest(context: Context) {
        if (!canPost(context)) return
        val prefs = Repository.get(context).prefs
        val now = System.currentTimeMillis()
        // Zero or below means no ring is recorded, so there is no class to match and nothing is
        // offered.
        val ringClass = prefs.lastRingClassAt.takeIf { it > 0L } ?: return
        // Keeps alarms still in the future that belong to the class just rung for. Example: the
        // alarm rang for an 8:30 class; later alarms at 7:10 and 7:20 for 8:30 and one at 7:15 for
        // 10:10 leave two pending.
        val pending = prefs.scheduledAlarms().values.filter { it.at > now && it.classAt == ringClass }
        if (pending.isEmpty()) return  // оставшиеся либо уже в прошлом, либо к другой паре

        // The class time travels as an extra so the receiver can switch off only that class's
        // alarms. FLAG_UPDATE_CURRENT makes a later offer carry the newer class.
        val skipIntent = PendingIntent.getBroadcast(
            context,
            4,
            Intent(context, AlarmReceiver::class.java)
                .setAction(AlarmScheduler.ACTION_SKIP_REST)
                .putExtra(AlarmScheduler.EXTRA_SKIP_CLASS, ringClass),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val keepIntent = PendingIntent.getBroadcast(
            context,
            5,
            Intent(context, AlarmReceiver::class.java).setAction(AlarmScheduler.ACTION_KEEP_REST),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val count = pending.size
        // Sorted by trigger time so the listed times read in order, e.g. "07:10, 07:20".
        val times = pending.sortedBy { it.at }.joinToString(", ") { AlarmScheduler.formatTime(it.at) }
        val body = "Ещё ${plural(count)} к этой паре: $times"
        val notification = NotificationCompat.Builder(context, CH_ALARM_REST)
            .setSmallIcon(R.drawable.ic_stat_alarm)
            .setColor(context.getColor(R.color.site_accent))
            .setContentTitle("Отключить остальные будильники?")
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setCategory(NotificationCompat.CATEGORY_REMINDER)
            .setAutoCancel(true)
            .addAction(0, "Отключить", skipIntent)
            .addAction(0, "Оставить", keepIntent)
            .setContentIntent(openAppIntent(context))
            .build()
        // The fixed ID lets cancelSkipRest remove this exact notification once the user has
        // chosen.
        NotificationManagerCompat.from(context).notify(ID_SKIP_REST, notification)
    }

    /**
     * Has no canPost check, since cancelling needs no posting permission and is harmless when
     * nothing is shown.
     */
    fun cancelSkipRest(context: Context) {
        NotificationManagerCompat.from(context).cancel(ID_SKIP_REST)
    }

    /**
     * Chooses the Russian noun form by the last digits: 1 and 21 take the singular, 2–4 and 22 the
     * few form, 0, 5–20 and 111–114 the many form. The 11..14 check must come first, or 11 would
     * match the singular branch and 12 the few branch.
     */
    private fun plural(count: Int): String {
        val word = when {
            count % 100 in 11..14 -> "будильников"
            count % 10 == 1 -> "будильник"
            count % 10 in 2..4 -> "будильника"
            else -> "будильников"
        }
        return "$count $word"
    }

    /**
     * Fixed ID with no tag, so only the most recent alarm move stays visible.
     */
    fun showAlarmMoved(context: Context, text: String) {
        if (!canPost(context)) return
        val notification = NotificationCompat.Builder(context, CH_ALARM_INFO)
            .setSmallIcon(R.drawable.ic_stat_schedule)
            .setColor(context.getColor(R.color.site_accent))
            .setContentTitle("Будильник")
            .setContentText(text)
            .setAutoCancel(true)
            .setContentIntent(openAppIntent(context))
            .build()
        NotificationManagerCompat.from(context).notify(ID_ALARM_MOVED, notification)
    }
}

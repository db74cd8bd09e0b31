/*
 * Keeps the device's exact alarms in step with the timetable and alarm settings. reschedule reads
 * the settings, the schedule snapshot and the stored alarm map from Repository, asks AlarmPlanner
 * for plans, and lets AlarmSync work out what to cancel and what to set. It applies that through
 * AlarmManager and stores the result, which becomes the previous state for the next run. Each
 * rule's alarm is a broadcast PendingIntent keyed by RC_FIRE_BASE plus the rule id, so cancelling
 * and re-setting a rule hit the same intent, while snooze, test and weather alarms use fixed
 * request codes.
 */
package schedule.felizius.alarm

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import java.time.Instant
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale
import schedule.felizius.core.logic.AlarmPlan
import schedule.felizius.core.logic.AlarmSync
import schedule.felizius.core.logic.AlarmPlanner
import schedule.felizius.core.logic.SyncEntry
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.data.Notifications
import schedule.felizius.data.Repository
import schedule.felizius.data.ScheduledAlarm
import schedule.felizius.ui.MainActivity

object AlarmScheduler {

    const val EXTRA_RULE = "rule"
    const val EXTRA_SKIP_CLASS = "skip_class"

    const val ACTION_FIRE = "schedule.felizius.alarm.FIRE"
    const val ACTION_SNOOZE = "schedule.felizius.alarm.SNOOZE_FIRE"
    const val ACTION_TEST = "schedule.felizius.alarm.TEST_FIRE"
    const val ACTION_WEATHER = "schedule.felizius.alarm.WEATHER"
    const val ACTION_KEEP_REST = "schedule.felizius.alarm.KEEP_REST"
    const val ACTION_SKIP_REST = "schedule.felizius.alarm.SKIP_REST"

    /**
     * Rule 3 gets request code 103; the snooze, test, open-app and weather intents use the fixed
     * codes 11, 12, 13 and 14.
     */
    private const val RC_FIRE_BASE = 100

    private val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

    /**
     * The Russian locale gives Russian weekday and month names, matching the Russian notification
     * and tile texts.
     */
    private val DAY_TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale.forLanguageTag("ru"))

    enum class Reason { DATA_CHANGED, SETTINGS_CHANGED, BOOT, FIRED }

    fun canScheduleExact(context: Context): Boolean {
        // Before Android 12 (S), exact alarms need no special permission, so the check simply
        // returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        return context.getSystemService(AlarmManager::class.java).canScheduleExactAlarms()
    }

    /**
     * Recomputes and applies all rule alarms and returns the earliest stored alarm time, or null
     * when nothing is set; synchronized so two calls cannot interleave their cancels, sets and
     * writes of the stored map.
     */
    @Synchronized
    fun reschedule(context: Context, reason: Reason): Long? {
        val repo = Repository.get(context)
        val prefs = repo.prefs
        prefs.dropLegacySkip()

        val settings = repo.settings.value
        val snapshot = repo.snapshot.value
        val now = System.currentTimeMillis()

        // Alarms whose time has passed are dropped, so they are neither cancelled nor used as
        // previous state; previousAt is the earliest still-pending one, used below to detect a
        // move.
        val scheduled = prefs.scheduledAlarms().filterValues { it.at > now }
        val previousAt = scheduled.values.minByOrNull { it.at }?.at
        val sch = snapshot.schedule
        val alarm = settings.alarm

        // With no active rules, no group or no schedule, every known rule id is cancelled and the
        // stored map is cleared.
        if (alarm.activeRules.isEmpty() || settings.group == null || sch == null) {
            cancelAll(context, scheduled.keys + alarm.rules.map { it.id })
            prefs.saveScheduledAlarms(emptyMap())
            return null
        }

        // BOOT counts as a data change, so after a restart keepOld is decided the same way as for
        // new timetable data.
        val dataChanged = reason == Reason.DATA_CHANGED || reason == Reason.BOOT
        // True only for a data change or boot while auto-shift is off.
        val keepOld = !settings.alarmAutoShift && dataChanged

        val skippedClassAt = prefs.skippedClassAt
        // Zero or negative means no class is skipped; otherwise the stored epoch time becomes a
        // zoned time in COLLEGE_ZONE for the planner.
        val skipped = skippedClassAt.takeIf { it > 0L }?.let { Instant.ofEpochMilli(it).atZone(COLLEGE_ZONE) }

        val nowZdt = ZonedDateTime.now(COLLEGE_ZONE)
        val plans = AlarmPlanner.all(
            data = sch,
            individualGroups = snapshot.app?.individualGroups ?: emptyList(),
            config = alarm,
            now = nowZdt,
            skippedClassStart = skipped,
        )

        // Stored alarms become SyncEntry values keyed by rule id, so AlarmSync can diff them
        // against the new plans.
        val current: Map<Int, SyncEntry> =
            scheduled.mapValues { SyncEntry(it.value.at, it.value.text, it.value.classAt) }
        val diff = AlarmSync.compute(
            previous = current,
            config = alarm,
            plans = plans,
            keepOld = keepOld,
            skippedClassAt = skippedClassAt,
            nowMs = now,
        )

        val am = context.getSystemService(AlarmManager::class.java)
        // Cancelling works because fireIntent rebuilds a PendingIntent equal to the one that was
        // set, with the same action, component and request code.
        for (rule in diff.toCancel) am.cancel(fireIntent(context, rule))

        // The stored map is rebuilt from toSet alone and replaces the previous map.
        val stored = mutableMapOf<Int, ScheduledAlarm>()
        for ((rule, entry) in diff.toSet) {
            setAlarm(context, entry.at, fireIntent(context, rule))
            stored[rule] = ScheduledAlarm(entry.at, entry.text, entry.classAt)
        }
        prefs.saveScheduledAlarms(stored)

        val newAt = stored.values.minByOrNull { it.at }?.at

        // A move note appears only for a data change, with auto-shift and notifications on, when
        // an alarm was pending and the earliest time changed. For example, previousAt 07:00 and
        // newAt 07:40 give the "moved" text with the new day and time, while a null newAt gives
        // the "removed" text.
        if (reason == Reason.DATA_CHANGED && previousAt != null && newAt != previousAt &&
            settings.alarmAutoShift && settings.notifications
        ) {
            val note = if (newAt == null) {
                "Из-за изменений в расписании будильник снят: будить не к чему"
            } else {
                "Из-за изменений в расписании будильник перенесён на ${formatDayTime(newAt)}"
            }
            Notifications.showAlarmMoved(context, note)
        }

        return newAt
    }

    /**
     * Reads only the stored map, not AlarmManager, so it reflects the last reschedule; past
     * entries are ignored.
     */
    fun nextScheduled(context: Context): ScheduledAlarm? {
        val now = System.currentTimeMillis()
        return Repository.get(context).prefs.scheduledAlarms().values
            .filter { it.at > now }
            .minByOrNull { it.at }
    }

    fun setEnabled(context: Context, enabled: Boolean) {
        // Copies the alarm config with only the enabled flag changed.
        Repository.get(context).updateSettings {
            it.copy(alarm = it.alarm.copy(enabled = enabled))
        }
    }

    /**
     * Reads the current flag, writes its negation and returns the new value, so callers need not
     * read the settings again.
     */
    fun toggleEnabled(context: Context): Boolean {
        val enable = !Repository.get(context).settings.value.alarm.enabled
        setEnabled(context, enable)
        return enable
    }

    fun describe(plan: AlarmPlan): String = AlarmSync.describe(plan)

    fun formatDayTime(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(COLLEGE_ZONE).format(DAY_TIME)

    fun formatTime(epochMs: Long): String =
        Instant.ofEpochMilli(epochMs).atZone(COLLEGE_ZONE).format(TIME)

    fun scheduleWeather(context: Context) {
        val weather = Repository.get(context).settings.value.weather
        if (!weather.enabled) return
        val delay = weather.effectiveDelay
        // effectiveDelay is taken as minutes; for example, 30 gives now plus 1,800,000 ms.
        val atMs = System.currentTimeMillis() + delay * 60_000L
        val pi = pendingIntent(context, ACTION_WEATHER, 14)
        val am = context.getSystemService(AlarmManager::class.java)
        // If exact alarms are not allowed, the SecurityException leads to an inexact alarm at the
        // same time.
        try {
            am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, atMs, pi)
        } catch (_: SecurityException) {
            am.set(AlarmManager.RTC_WAKEUP, atMs, pi)
        }
    }

    /**
     * Non-positive class times are ignored; otherwise the skipped class start is saved and
     * reschedule runs so the planner and AlarmSync can take it into account.
     */
    fun skipRestOfClass(context: Context, classAt: Long) {
        if (classAt <= 0L) return
        Repository.get(context).prefs.skippedClassAt = classAt
        reschedule(context, Reason.SETTINGS_CHANGED)
    }

    fun snooze(context: Context, minutes: Int) {
        // Every snooze uses request code 11, so a new snooze replaces one that is still pending.
        val atMs = System.currentTimeMillis() + minutes * 60_000L
        setAlarm(context, atMs, pendingIntent(context, ACTION_SNOOZE, 11))
    }

    fun testInOneMinute(context: Context): Boolean =
        setAlarm(context, System.currentTimeMillis() + 60_000L, pendingIntent(context, ACTION_TEST, 12))

    private fun cancelAll(context: Context, ruleIds: Collection<Int>) {
        val am = context.getSystemService(AlarmManager::class.java)
        // Ids 1 to 5 are cancelled along with the given ids, and toSet keeps any id from being
        // cancelled twice.
        for (r in (ruleIds + (1..5)).toSet()) am.cancel(fireIntent(context, r))
    }

    private fun setAlarm(context: Context, atMs: Long, operation: PendingIntent): Boolean {
        val am = context.getSystemService(AlarmManager::class.java)
        // The alarm-clock info carries this activity intent, which the system uses to show the
        // alarm's details by opening MainActivity.
        val openApp = PendingIntent.getActivity(
            context,
            13,
            Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        // A refused exact alarm is reported as false, with no inexact fallback here.
        return try {
            am.setAlarmClock(AlarmManager.AlarmClockInfo(atMs, openApp), operation)
            true
        } catch (_: SecurityException) {
            false
        }
    }

    /**
     * The rule id goes both into the extra for the receiver and into the request code, and the
     * request code is what keeps the intents for different rules apart.
     */
    private fun fireIntent(context: Context, rule: Int): PendingIntent = PendingIntent.getBroadcast(
        context,
        RC_FIRE_BASE + rule,
        Intent(context, AlarmReceiver::class.java)
            .setAction(ACTION_FIRE)
            .putExtra(EXTRA_RULE, rule),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    private fun pendingIntent(context: Context, action: String, requestCode: Int): PendingIntent =
        PendingIntent.getBroadcast(
            context,
            requestCode,
            Intent(context, AlarmReceiver::class.java).setAction(action),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
}

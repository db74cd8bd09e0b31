/*
 * Dispatches alarm broadcasts by action. A fired alarm stores its text and class time in prefs,
 * starts the ring service and plans the next alarm and forecast. Snooze replays that stored text,
 * weather checks run off the main thread, and the skip actions act on the rest of a class.
 */
package schedule.felizius.alarm

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import schedule.felizius.data.Notifications
import schedule.felizius.data.Repository
import schedule.felizius.data.WeatherSource
import schedule.felizius.widget.WidgetUpdater

class AlarmReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val prefs = Repository.get(context).prefs
        when (intent.action) {
            AlarmScheduler.ACTION_FIRE -> {
                // A missing rule extra gives 0. An id not in scheduledAlarms leaves due null, so
                // the text becomes empty and the class time 0.
                val ringRuleId = intent.getIntExtra(AlarmScheduler.EXTRA_RULE, 0)
                val due = prefs.scheduledAlarms()[ringRuleId]
                val text = due?.text.orEmpty()
                // Saved so a later snooze, which carries no extra of its own, can ring with the
                // same text.
                prefs.lastRingText = text
                prefs.lastRingClassAt = due?.classAt ?: 0L
                AlarmRingService.start(context, text)
                // Перепланировать следующий звонок и прогноз погоды.
                AlarmScheduler.reschedule(context, AlarmScheduler.Reason.FIRED)
                AlarmScheduler.scheduleWeather(context)
                WidgetUpdater.updateAll(context)
            }
            AlarmScheduler.ACTION_SNOOZE -> {
                AlarmRingService.start(context, prefs.lastRingText)
            }
            AlarmScheduler.ACTION_WEATHER -> {
                // Прогноз запрашивается в отдельном потоке, приёмник держится
                // живым до завершения запроса.
                val pending = goAsync()
                Thread {
                    try {
                        WeatherSource.notifyIfNeeded(context)
                    } finally {
                        // In finally, so the broadcast is released even if the forecast check
                        // throws.
                        pending.finish()
                    }
                }.start()
            }
            AlarmScheduler.ACTION_SKIP_REST -> {
                val classAt = intent.getLongExtra(AlarmScheduler.EXTRA_SKIP_CLASS, 0L)
                AlarmScheduler.skipRestOfClass(context, classAt)
                Notifications.cancelSkipRest(context)
                WidgetUpdater.updateAll(context)
            }
            AlarmScheduler.ACTION_KEEP_REST -> Notifications.cancelSkipRest(context)
            // The test ring neither updates lastRingText nor reschedules, so a snooze after it
            // repeats the previous real alarm's text.
            AlarmScheduler.ACTION_TEST -> {
                AlarmRingService.start(context, "Проверка будильника")
                AlarmScheduler.scheduleWeather(context)
            }
        }
    }
}

/*
 * Receives the widget's system callbacks plus its own tick and alarm-toggle broadcasts, and hands
 * each of them to WidgetUpdater, which redraws every placed instance at once rather than only the
 * ids passed in.
 */
package schedule.felizius.widget

import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.Context
import android.content.Intent
import android.os.Bundle
import schedule.felizius.alarm.AlarmScheduler

/** AppWidget «Следующая пара». */
class NextLessonWidget : AppWidgetProvider() {

    override fun onUpdate(context: Context, manager: AppWidgetManager, ids: IntArray) {
        WidgetUpdater.updateAll(context)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context, manager: AppWidgetManager, appWidgetId: Int, newOptions: Bundle,
    ) {
        WidgetUpdater.updateAll(context)   // виджет стал шире/уже — пересчитать шрифт
    }

    override fun onReceive(context: Context, intent: Intent) {
        // The superclass call dispatches the standard widget broadcasts to the overrides here;
        // only the two custom actions are matched afterwards.
        super.onReceive(context, intent)
        when (intent.action) {
            WidgetUpdater.ACTION_TOGGLE_ALARM -> {
                AlarmScheduler.toggleEnabled(context)
                WidgetUpdater.updateAll(context)
            }
            WidgetUpdater.ACTION_TICK -> WidgetUpdater.updateAll(context)
        }
    }

    /**
     * Runs when the last instance is removed, so the pending tick stops waking the app.
     */
    override fun onDisabled(context: Context) = WidgetUpdater.cancelTick(context)
}

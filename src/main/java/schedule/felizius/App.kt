/*
 * Runs at each process start: sets up notification channels, periodic sync, alarm times, widgets
 * and icons, then may remind about the full-screen permission.
 */
package schedule.felizius

import android.app.Application
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.data.Notifications
import schedule.felizius.data.Repository
import schedule.felizius.data.SyncWorker
import schedule.felizius.ui.icon.AppIcons
import schedule.felizius.widget.WidgetUpdater

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Channels come first, ahead of the steps below that may post notifications.
        Notifications.createChannels(this)
        SyncWorker.schedule(this)
        Repository.get(this)
        // Точки AlarmManager пересоздаются при каждом запуске процесса.
        AlarmScheduler.reschedule(this, AlarmScheduler.Reason.BOOT)
        WidgetUpdater.updateAll(this)
        AppIcons.apply(this)
        Notifications.remindFullScreenPermissionIfNeeded(this)
    }
}

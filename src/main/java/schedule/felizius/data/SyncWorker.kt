/*
 * Runs a background job about every two hours, but only while a network is connected. Each run
 * skips all work until a group is chosen; otherwise it refreshes the schedule, syncs the push
 * registration, then checks the full-screen reminder. Nothing runs until schedule() enqueues the
 * job.
 */
package schedule.felizius.data

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.NetworkType
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import schedule.felizius.push.PushRegistrar

/** Periodic background refresh of the schedule and the push registration. */
class SyncWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val repo = Repository.get(applicationContext)
        val settings: UserSettings = repo.settings.value
        // With no group chosen, returning success instead of retry or failure keeps the periodic
        // job quietly scheduled.
        if (settings.group == null) return Result.success()
        repo.refresh(RefreshSource.WORKER)
        PushRegistrar.sync(applicationContext)
        Notifications.remindFullScreenPermissionIfNeeded(applicationContext)
        return Result.success()
    }

    companion object {
        private const val NAME = "schedule-sync"

        fun schedule(context: Context) {
            val request = PeriodicWorkRequest.Builder(SyncWorker::class.java, 2, TimeUnit.HOURS)
                .setConstraints(
                    Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()
                )
                .build()
            // With KEEP, an existing job under NAME stays and this request is dropped, so repeated
            // calls don't restart the period and a changed interval takes effect only after the
            // old job is cancelled.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                NAME, ExistingPeriodicWorkPolicy.KEEP, request
            )
        }
    }
}

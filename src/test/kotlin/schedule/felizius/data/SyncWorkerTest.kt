/*
 * Runs SyncWorker directly and reads the notifications Robolectric's shadow of NotificationManager
 * holds. addChanges appends entries to the group's recent_changes on the server, so the next
 * refresh finds entries it has not seen. Whether a run notifies depends on which changes an
 * earlier refresh, by worker or UI, has already marked seen. The tests therefore rely on the exact
 * order of group choice, added changes, worker runs and cancelAll calls.
 */
package schedule.felizius.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.TestHost

/** Change notifications: raised by the background SyncWorker's refresh only. */
@RunWith(AppRunner::class)
class SyncWorkerTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val manager get() = ctx.getSystemService(NotificationManager::class.java)
    private val nm get() = shadowOf(manager)
    private val group = "sw-changes"
    /**
     * Grows across all addChanges calls in a test and gives each change its own detected_at hour
     * and subject number; the third change added is "Факультатив 3".
     */
    private var serial = 0

    @Before fun start() {
        // Granting POST_NOTIFICATIONS keeps posting from being refused on API levels that require
        // that permission.
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // writeGroup recopies the sample files, which discards the changes a previous test added
        // to this group.
        writeGroup(group)
    }

    @After fun end() = TestHost.endProcess()

    /** Adds [count] new "added" changes on [day] to the group's data on the server. */
    private fun addChanges(count: Int, day: String = "ПТ") {
        val file = File(TestHost.stubs.timetable.dataDir, "$group/data.json")
        val data = JSONObject(file.readText())
        repeat(count) {
            serial++
            data.getJSONArray("recent_changes").put(JSONObject().put("type", "added").put("day", day)
                .put("detected_at", "2025-10-14T0$serial:00:00+07:00").put("period", "4").put("start", "14:00")
                .put("subject", "Факультатив $serial"))
        }
        file.writeText(data.toString())
    }

    private fun runWorker() = runBlocking {
        // doWork is called in the test thread, and every run must end in Result.success.
        assertEquals(ListenableWorker.Result.success(), TestListenableWorkerBuilder<SyncWorker>(ctx).build().doWork())
    }

    /**
     * Reduces each posted notification to its title and text, taken from the extras.
     */
    private fun posted(): List<Pair<String?, String?>> = nm.allNotifications.map {
        it.extras.getString(Notification.EXTRA_TITLE) to it.extras.getString(Notification.EXTRA_TEXT)
    }

    @Test fun workerRefreshNotifiesOfNewChanges() {
        // Choosing the group is its first refresh: the four sample changes only become seen.
        runBlocking { Repository.get(ctx).selectGroup(group) }
        runWorker()
        assertEquals(emptyList<Any>(), posted())

        addChanges(1)
        runWorker()
        // A single new change gives one notification: a generic title and one line with the
        // lowercase day, the period, the start time and the subject.
        assertEquals(listOf("Недавние изменения" to "+ пт, 4 пара (14:00): новая пара — Факультатив 1"), posted())
        assertEquals(Notifications.CH_CHANGES, nm.allNotifications.single().channelId)
        // After the notifications are cleared, the next run posts nothing, since the change is now
        // marked seen.
        manager.cancelAll()
        runWorker()
        assertEquals(emptyList<Any>(), posted())

        // Two new changes: two notifications side by side, each opening its own day.
        addChanges(1, "СБ")
        addChanges(1)
        runWorker()
        // Two new changes each get their own notification, and each content intent carries its
        // change's day under EXTRA_DAY.
        assertEquals(mapOf("+ сб, 4 пара (14:00): новая пара — Факультатив 2" to "СБ",
            "+ пт, 4 пара (14:00): новая пара — Факультатив 3" to "ПТ"), nm.allNotifications.associate {
            it.extras.getString(Notification.EXTRA_TEXT) to
                shadowOf(it.contentIntent).savedIntent.getStringExtra(Notifications.EXTRA_DAY)
        })
        manager.cancelAll()

        // Three new changes at once give a single summary with the count instead of one
        // notification each, so the cut-off lies between two and three.
        addChanges(3)
        runWorker()
        assertEquals(listOf("Изменений в расписании много" to "В расписании 3 изменений — откройте приложение."), posted())
    }

    @Test fun uiRefreshNeverNotifies() {
        val repo = Repository.get(ctx)
        runBlocking { repo.selectGroup(group) }
        addChanges(2)
        // The UI refresh finds both new changes, but this source never posts.
        runBlocking { repo.refresh(RefreshSource.UI) }
        assertEquals(emptyList<Any>(), posted())
        // The UI refresh marked them seen, so the next worker run stays silent too.
        runWorker()
        assertEquals(emptyList<Any>(), posted())
    }

    @Test fun firstWorkerRefreshOfAGroupIsSilent() {
        // A group whose choice-time refresh never succeeded: the worker's first refresh only
        // marks the four sample changes seen.
        val repo = Repository.get(ctx)
        // Setting the group through updateSettings skips selectGroup, so no refresh runs at the
        // time of the choice.
        repo.updateSettings { it.copy(group = group) }
        runWorker()
        assertEquals(emptyList<Any>(), posted())
        // The worker's first refresh records this group as the baseline for later change
        // notifications.
        assertEquals(group, repo.prefs.changesBaselineGroup)
    }
}

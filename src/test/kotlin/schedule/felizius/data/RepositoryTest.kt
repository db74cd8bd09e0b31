/*
 * Checks Repository against the local timetable server, whose group folders writeGroup builds by
 * copying the sample group "2624" and editing its two JSON files. Each test selects a group
 * through Repository.get and then reads the settings, snapshot, history or index flows.
 * timetableDown makes every request fail for the length of a block, which shows what survives from
 * the cache. TestHost.endProcess drops in-memory state, so a later Repository.get within the same
 * test sees only what was written to disk.
 */
package schedule.felizius.data

import android.app.Application
import java.io.File
import java.net.ServerSocket
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.core.model.COLLEGE_ZONE

/** A group folder [name] on the timetable stand-in: the sample group's files, edited by [edit]. */
internal fun writeGroup(name: String, edit: (data: JSONObject, app: JSONObject) -> Unit = { _, _ -> }) {
    // Each subfolder of this data directory is one group as the timetable server serves it.
    val root = TestHost.stubs.timetable.dataDir
    val dir = File(root, name).apply { mkdirs() }
    // listFiles returns null when the sample folder is absent, so `!!` fails the test at once;
    // overwrite lets a second call with the same name start again from the sample files.
    File(root, "2624").listFiles()!!.forEach { it.copyTo(File(dir, it.name), overwrite = true) }
    // Both files get the folder's own name as "group", so the server never reports the sample
    // group for a copy.
    val data = JSONObject(File(dir, "data.json").readText()).put("group", name)
    val app = JSONObject(File(dir, "app.json").readText()).put("group", name)
    // The edit runs on both parsed objects before either file is written, and the default leaves
    // them exactly as copied.
    edit(data, app)
    File(dir, "data.json").writeText(data.toString())
    File(dir, "app.json").writeText(app.toString())
}

/** Runs [block] with the timetable server's address pointing at a closed port. */
internal inline fun <T> timetableDown(block: () -> T): T {
    // TestHost.stubs is read first so that its first access has already run before the current
    // base URL is saved.
    TestHost.stubs
    val saved = System.getProperty("timetable.baseUrl")
    // ServerSocket(0) binds a free port and `use` closes it at once, so connections to that port
    // are refused while the block runs.
    val port = ServerSocket(0).use { it.localPort }
    System.setProperty("timetable.baseUrl", "http://127.0.0.1:$port")
    // The finally branch restores the saved address even when the block throws, so later requests
    // reach the server again.
    return try { block() } finally { System.setProperty("timetable.baseUrl", saved) }
}

@RunWith(AppRunner::class)
class RepositoryTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()

    /**
     * Ends the simulated process after every test, so no Repository instance or in-memory cache
     * carries into the next test.
     */
    @After fun end() = TestHost.endProcess()

    @Test fun choosingAGroupLoadsItsSchedule() = runBlocking {
        writeGroup("rt-ok")
        val repo = Repository.get(ctx)
        // The padded name still selects "rt-ok", so selectGroup trims its argument before looking
        // the group up.
        assertEquals(LoadStatus.OK, repo.selectGroup(" rt-ok "))
        assertEquals("rt-ok", repo.settings.value.group)
        // A new Prefs reads from storage, which proves the choice was persisted and not only
        // pushed to the settings flow.
        assertEquals("rt-ok", Prefs(ctx).loadSettings().group)
        val snap = repo.snapshot.value
        assertEquals(LoadStatus.OK, snap.status)
        assertEquals("rt-ok", snap.schedule?.group)
        assertEquals("09.02.07 Информационные системы и программирование", snap.app?.specialty)
    }

    @Test fun failedChoicesKeepTheChosenGroup() = runBlocking {
        writeGroup("rt-ok")
        // Setting access.accessible to false in app.json is what turns an existing group into
        // NOT_PAID.
        writeGroup("rt-unpaid") { _, app -> app.put("access", JSONObject().put("accessible", false)) }
        val repo = Repository.get(ctx)
        repo.selectGroup("rt-ok")
        // A folder that was never written gives NOT_FOUND, and so does a name that is blank after
        // trimming.
        assertEquals(LoadStatus.NOT_FOUND, repo.selectGroup("rt-none"))
        assertEquals(LoadStatus.NOT_PAID, repo.selectGroup("rt-unpaid"))
        assertEquals(LoadStatus.NOT_FOUND, repo.selectGroup("   "))
        // With the server unreachable even an unknown name gives OFFLINE, because the server
        // cannot be asked whether the group exists.
        assertEquals(LoadStatus.OFFLINE, timetableDown { repo.selectGroup("rt-ok2") })
        // After four failed choices both the setting and the loaded schedule still belong to
        // "rt-ok", so a failure never replaces the current group.
        assertEquals("rt-ok", repo.settings.value.group)
        assertEquals("rt-ok", repo.snapshot.value.schedule?.group)
    }

    @Test fun refreshWhileTheServerIsDownKeepsTheCachedSchedule() = runBlocking {
        writeGroup("rt-cache")
        Repository.get(ctx).selectGroup("rt-cache")
        val schedule = Repository.get(ctx).snapshot.value.schedule
        assertNotNull(schedule)
        timetableDown {
            val repo = Repository.get(ctx)
            assertEquals(LoadStatus.OFFLINE, repo.refresh(RefreshSource.UI))
            assertEquals(schedule, repo.snapshot.value.schedule)
            // An offline refresh keeps the old schedule and reports the failure through the
            // snapshot's error, not by clearing data.
            assertNotNull(repo.snapshot.value.error)
            // A new process starts from the disk cache and stays offline with it.
            TestHost.endProcess()
            val again = Repository.get(ctx)
            assertEquals(schedule, again.snapshot.value.schedule)
            assertEquals(LoadStatus.OFFLINE, again.refresh(RefreshSource.UI))
            assertEquals(schedule, again.snapshot.value.schedule)
            // The app data is cached along with the schedule, so both come back after the restart.
            assertEquals("rt-cache", again.snapshot.value.app?.group)
        }
    }

    @Test fun historyOfAMonth() = runBlocking {
        // Lessons on Mondays only, so the past month's history is its Mondays.
        writeGroup("rt-hist") { data, _ ->
            val monday = JSONArray().put(JSONObject().put("period", "2").put("start", "10:10").put("end", "11:40")
                .put("subject", "Базы данных").put("teacher", "Морозов В.Н.").put("room", "212"))
            // Putting a new "days" object replaces every day of the copy, so Monday is the only
            // day with a lesson.
            data.put("days", JSONObject().put("ПН", monday))
        }
        val repo = Repository.get(ctx)
        repo.selectGroup("rt-hist")
        // The first day of the previous month is taken in COLLEGE_ZONE, so it is the same month
        // the repository computes near midnight.
        val month = LocalDate.now(COLLEGE_ZONE).minusMonths(1).withDayOfMonth(1)
        // Every date of that month is listed and only Mondays are kept; a 28-day month that starts
        // on a Monday gives four dates.
        val mondays = (0 until month.lengthOfMonth()).map { month.plusDays(it.toLong()) }
            .filter { it.dayOfWeek == DayOfWeek.MONDAY }
        assertEquals(LoadStatus.OK, repo.loadHistory(month.year, month.monthValue))
        val history = repo.history.value!!
        assertEquals(month.monthValue, history.month)
        // There is one lesson per Monday, so the lesson total must equal the number of Mondays.
        assertEquals(mondays.size, history.totalLessons)
        assertEquals(mondays, history.days.keys.sorted())
        assertEquals("Базы данных", history.lessonsOn(mondays.first()).single().subject)
        assertEquals(1, history.lessonsOn(mondays.last()).size)

        // Offline: the cached month still counts as loaded; a month never loaded does not.
        timetableDown {
            assertEquals(LoadStatus.OK, repo.loadHistory(month.year, month.monthValue))
            // Offline, loadHistory answers OK for a month already loaded and leaves the same
            // history object in the flow.
            assertEquals(history, repo.history.value)
            val earlier = month.minusMonths(1)
            // The month before was never loaded, so it gives OFFLINE and the flow is replaced by a
            // history with no days.
            assertEquals(LoadStatus.OFFLINE, repo.loadHistory(earlier.year, earlier.monthValue))
            assertTrue(repo.history.value!!.days.isEmpty())
        }
    }

    @Test fun teacherAndGroupIndexes() = runBlocking {
        writeGroup("rt-index")
        val repo = Repository.get(ctx)
        repo.selectGroup("rt-index")
        // Selecting a group does not fill the indexes; only loadIndexes does.
        assertNull(repo.teachers.value)
        repo.loadIndexes()
        val teachers = repo.teachers.value!!
        val groups = repo.groups.value!!
        // The teacher index keeps one entry per matching lesson across all groups, repeats
        // included, in the order shown.
        assertEquals(listOf("2624", "2624", "2625"), teachers.getValue("Петров А.С.").map { it.group })
        assertTrue(teachers.getValue("Смирнова О.В.").last().isFromIndividual)
        // A group's label is its short name and specialty joined by " · ".
        assertEquals("СА-25 · Сетевое и системное администрирование", groups.single { it.number == "2625" }.label)

        // A new process without the server reads both indexes from the disk cache.
        TestHost.endProcess()
        timetableDown {
            val again = Repository.get(ctx)
            again.loadIndexes()
            assertEquals(teachers, again.teachers.value)
            assertEquals(groups, again.groups.value)
        }
    }
}

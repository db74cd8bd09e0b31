/*
 * Exercises the alarm under Robolectric. Tests write a group's timetable into the stub server,
 * select the group through Repository, and inspect what the shadow AlarmManager and
 * NotificationManager recorded. A ring is driven by sending a scheduled alarm's PendingIntent,
 * idling the main looper so the receiver runs, and building the ring service from the start intent
 * it left. The planner test calls AlarmPlanner and AlarmSync directly on hand-built data. State
 * shared across tests is the repository singleton, the weather server's conditions and the
 * service's static ringing flow, all of which end resets.
 */
package schedule.felizius.alarm

import android.Manifest
import android.app.AlarmManager
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.media.RingtoneManager
import android.os.Looper
import android.os.Vibrator
import android.provider.Settings
import android.service.quicksettings.Tile
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalTime
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.core.logic.AlarmConfig
import schedule.felizius.core.logic.AlarmPlanner
import schedule.felizius.core.logic.AlarmRule
import schedule.felizius.core.logic.AlarmSync
import schedule.felizius.core.logic.SyncEntry
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.IndividualGroup
import schedule.felizius.core.model.IndividualLesson
import schedule.felizius.core.model.Lesson as ModelLesson
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.weather.WeatherSettings
import schedule.felizius.data.Notifications
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import stubs.WeatherServer

/** The alarm: planning and setting, the "moved" notice, the ring and its screen, skip-rest, snooze, test ring, weather. */
@RunWith(AppRunner::class)
class AlarmTest {
    /**
     * These fields are built per test instance inside the sandbox, so each test sees the shadows
     * of a fresh application's services.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val am = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val nm = shadowOf(app.getSystemService(NotificationManager::class.java))

    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Read when the test instance is created, before any test changes it, so end can restore the
     * weather server for the next test.
     */
    private val weatherBefore = TestHost.stubs.weather.conditions

    @After fun end() {
        TestHost.stubs.weather.conditions = weatherBefore
        // The private static field is set by reflection because ringing is only readable from
        // outside; get(null) works since the field is static.
        @Suppress("UNCHECKED_CAST") // the ring flow of a service a failed test left running
        (AlarmRingService::class.java.getDeclaredField("_ringing").apply { isAccessible = true }.get(null)
            as MutableStateFlow<Boolean>).value = false
        TestHost.endProcess()
    }

    /** Rule id → trigger time of the rule alarms set in AlarmManager, each as an alarm clock. */
    private fun fireAlarms() = am.scheduledAlarms
        .filter { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_FIRE }
        .onEach { assertTrue(it.alarmClockInfo != null) }
        .associate { shadowOf(it.operation).savedIntent.getIntExtra(AlarmScheduler.EXTRA_RULE, 0) to it.triggerAtTime }

    @Test fun rescheduleSetsAlarmPerRuleAndFollowsDataChange() {
        // Example: if now is 09:00, the in-person class is at 12:00, so rule 1 rings at 11:00 and
        // rule 2 at 11:30. The earlier lesson at 11:00, room Д, is not treated as in-person and
        // sets nothing.
        val t = now().plusHours(3)
        val remote = Lesson(now().plusHours(2), "Удалённая", room = "Д")
        writeGroup("A901", remote, Lesson(t, "Физика"))
        val repo = load("A901")
        assertEquals(mapOf(1 to ms(t.minusMinutes(60)), 2 to ms(t.minusMinutes(30))), fireAlarms())
        // nextAlarmClock reports the earliest alarm clock set, which is rule 1's.
        assertEquals(ms(t.minusMinutes(60)), app.getSystemService(AlarmManager::class.java).nextAlarmClock.triggerTime)

        // Moving the class an hour later and refreshing must shift both alarms by that hour. It
        // must also post the moved notice ending with rule 1's new time.
        val moved = t.plusHours(1)
        writeGroup("A901", remote, Lesson(moved, "Физика"))
        runBlocking { repo.refresh(RefreshSource.UI) }
        assertEquals(mapOf(1 to ms(moved.minusMinutes(60)), 2 to ms(moved.minusMinutes(30))), fireAlarms())
        val notice = nm.getNotification(Notifications.ID_ALARM_MOVED).extras.getString(Notification.EXTRA_TEXT)!!
        assertTrue(notice, notice.startsWith("Из-за изменений в расписании будильник перенесён на "))
        assertTrue(notice, notice.endsWith(moved.minusMinutes(60).format(HM)))

        // With auto-shift off, a data change leaves the alarms as set, without a notice.
        repo.updateSettings { it.copy(alarmAutoShift = false) }
        // Notifications are cleared first, so the null check below shows that no new notice was
        // posted.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        writeGroup("A901", remote, Lesson(t.plusHours(2), "Физика"))
        runBlocking { repo.refresh(RefreshSource.UI) }
        // Rule 1 keeps the time set for moved, although the class is now two hours after t.
        assertEquals(ms(moved.minusMinutes(60)), fireAlarms()[1])
        assertNull(nm.getNotification(Notifications.ID_ALARM_MOVED))
        // With it on again and no in-person class left, the alarms go, and the notice says so.
        repo.updateSettings { it.copy(alarmAutoShift = true) }
        // Only the remote lesson remains, so the plan is empty and both fire alarms are cancelled.
        writeGroup("A901", remote)
        runBlocking { repo.refresh(RefreshSource.UI) }
        assertEquals(emptyMap<Int, Long>(), fireAlarms())
        assertEquals("Из-за изменений в расписании будильник снят: будить не к чему",
            nm.getNotification(Notifications.ID_ALARM_MOVED).extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun plannerWakesForTheUsersFirstInPersonClass() {
        val data = ScheduleData("A905", "", mapOf(DayKey.MON to listOf(
            ModelLesson("1", "08:30", "10:00", "Математика", generalFlag = true),
            ModelLesson("2", "10:10", "11:40", "Сети", subgroupFlag = 2),
            ModelLesson("3", "12:20", "13:50", "Программирование"),
        )), emptyList())
        val groups = listOf(IndividualGroup(7, "Смирнова О.В.", listOf(IndividualLesson("ПН", "09:00", "118"))))
        // 13 October 2025 is a Monday, so DayKey.MON's lessons apply. 06:00 is before every ring
        // that day.
        val monday = ZonedDateTime.of(2025, 10, 13, 6, 0, 0, 0, COLLEGE_ZONE)
        // Rule 1 rings 60 minutes ahead and rule 2 is disabled. skipGeneral drops lessons with
        // generalFlag, and subgroup 1 drops lessons flagged for subgroup 2.
        val config = AlarmConfig(true, listOf(AlarmRule(1, 60), AlarmRule(2, 90, enabled = false)), skipGeneral = true, subgroup = 1)
        // Each plan becomes its local ring time plus AlarmSync.describe's text. For example, 12:20
        // minus 60 minutes gives 2025-10-13T11:20.
        fun plans(c: AlarmConfig, now: ZonedDateTime = monday) =
            AlarmPlanner.all(data, groups, c, now).map { "${it.ringAt.toLocalDateTime()} ${AlarmSync.describe(it)}" }
        // General education and the other subgroup's class are skipped; a disabled rule sets nothing.
        assertEquals(listOf("2025-10-13T11:20 Программирование в 12:20"), plans(config))
        // A joined individual group's earlier class counts.
        assertEquals(listOf("2025-10-13T08:00 группа Смирнова О.В. в 09:00"), plans(config.copy(individualGroupIds = setOf(7L))))
        // Once today's ring has passed, the next is a week later.
        assertEquals(listOf("2025-10-20T11:20 Программирование в 12:20"), plans(config, monday.withHour(12)))
        // Kept over a data change, an entry that has already rung gives way to the fresh plan.
        val rung = mapOf(1 to SyncEntry(ms(monday) - 1, "Сети в 10:10", 0))
        // The kept entry for rule 1 is 1 ms before the now passed as ms(monday), so it has already
        // rung. compute sets the fresh plan's 11:20 instead.
        assertEquals(ms(monday.withHour(11).withMinute(20)),
            AlarmSync.compute(rung, config, AlarmPlanner.all(data, groups, config, monday), true, 0, ms(monday)).toSet[1]?.at)
        // A subject marked for subgroup 2 leaves the second subject, or its second teacher, to subgroup 1.
        val tue = ScheduleData("A905", "", mapOf(DayKey.TUE to listOf(ModelLesson("1", "08:30", "10:00", "Сети 2гр", subject2 = "Базы данных")),
            DayKey.WED to listOf(ModelLesson("1", "08:30", "10:00", "Сети 2гр", teacher2 = "Орлова А.А."))), emptyList())
        // Tuesday's lesson has a subject2, which subgroup 1 takes. Wednesday's has only a
        // teacher2, so the subject stays Сети 2гр.
        assertEquals("Базы данных", AlarmPlanner.firstClassOn(DayKey.TUE, tue, emptyList(), config)?.subject)
        assertEquals("Сети 2гр", AlarmPlanner.firstClassOn(DayKey.WED, tue, emptyList(), config)?.subject)
    }

    @Test fun fireRingsAndDismissOffersToSkipTheRest() {
        val t = now().plusHours(3)
        // Two classes a day apart at the same time: once the current class's remaining alarms are
        // switched off, the next day's class takes their place.
        writeGroup("A902", Lesson(t, "Химия"), Lesson(t.plusDays(1), "Химия"))
        load("A902")
        // Sending rule 1's PendingIntent by hand fires it as AlarmManager would. ring then
        // delivers the broadcast and starts the service.
        am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.getIntExtra(AlarmScheduler.EXTRA_RULE, 0) == 1 }
            .operation!!.send()
        val service = ring()
        val text = "Химия в ${t.format(HM)}"
        val ring = shadowOf(service.get()).lastForegroundNotification
        assertEquals(text, ring.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Выключить", ring.actions.single().title)
        // The ring screen is opened with the notification's full-screen intent.
        ActivityScenario.launch<AlarmRingActivity>(shadowOf(ring.fullScreenIntent).savedIntent).use { screen ->
            compose.onNodeWithText("Пора вставать").assertExists()
            compose.onNodeWithText(text).assertExists()
            // "Выключить" in the notification goes to the service itself; the screen closes when the ring ends.
            service.withIntent(shadowOf(ring.actions.single().actionIntent).savedIntent).startCommand(0, 2)
            assertEquals(AlarmRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
            service.destroy()
            compose.waitForIdle()
            // After destroy, the ring flow must read false and vibration must have stopped.
            assertFalse(AlarmRingService.ringing.value)
            assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
            screen.onActivity { assertTrue(it.isFinishing) }
        }
        val offer = nm.getNotification(Notifications.ID_SKIP_REST)
        // Example: with t at 12:00 the offer lists 11:00, 11:30, the times of both rules for this
        // class.
        val times = "${t.minusMinutes(60).format(HM)}, ${t.minusMinutes(30).format(HM)}"
        assertEquals("Ещё 2 будильника к этой паре: $times", offer.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("Отключить", offer.actions[0].title)
        // The first action switches the rest off. After the looper runs its receiver, the offer is
        // gone and both rules point at the next day's class.
        offer.actions[0].actionIntent.send()
        idle()
        assertNull(nm.getNotification(Notifications.ID_SKIP_REST))
        val next = t.plusDays(1)
        assertEquals(mapOf(1 to ms(next.minusMinutes(60)), 2 to ms(next.minusMinutes(30))), fireAlarms())
    }

    @Test fun testRingSnoozesThenWeatherFollows() {
        permit()
        val repo = Repository.get(app)
        repo.updateSettings { it.copy(weather = WeatherSettings(enabled = true)) }
        // The weather server's conditions are set for this test; end restores the earlier ones.
        TestHost.stubs.weather.conditions = WeatherServer.Conditions(-25.0, -25.0, 0.0, 0, 1.0)
        // start is taken before scheduling, so due checks each alarm against the window from start
        // to its own current time.
        val start = System.currentTimeMillis()
        assertTrue(AlarmScheduler.testInOneMinute(app))
        val test = alarm(AlarmScheduler.ACTION_TEST)
        assertTrue(test.alarmClockInfo != null && due(test, start, 60_000))
        test.operation!!.send()
        val service = ring()
        assertEquals("Проверка будильника", shadowOf(service.get()).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
        ActivityScenario.launch(AlarmRingActivity::class.java).use {
            compose.onNodeWithText("Проверка будильника").assertExists()
            // Snoozing from the screen stops the service. It also leaves a snooze alarm clock due
            // 5 minutes out, which is checked after the service is destroyed.
            compose.onNodeWithText("Отложить на 5 мин").performClick()
            assertEquals(AlarmRingService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        }
        service.destroy()
        val snooze = alarm(AlarmScheduler.ACTION_SNOOZE)
        assertTrue(snooze.alarmClockInfo != null && due(snooze, start, 300_000))

        // The ring scheduled the weather check in the default 5 minutes.
        val weather = alarm(AlarmScheduler.ACTION_WEATHER)
        assertTrue(due(weather, start, 300_000))
        weather.operation!!.send()
        idle()
        // Polls every 20 ms for up to 10 seconds until the weather notice appears, because the
        // post is not guaranteed to be done when idle returns.
        val deadline = System.currentTimeMillis() + 10_000
        while (nm.getNotification(Notifications.ID_WEATHER) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        val note = nm.getNotification(Notifications.ID_WEATHER)
        assertEquals("Погода на улице", note.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("На улице −25 °C по ощущениям — оденьтесь потеплее.", note.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun tileTogglesAlarmAndShowsNextRing() {
        val t = now().plusHours(3)
        writeGroup("A904", Lesson(t, "Биология"))
        // An empty rules list leaves the alarm off, so the tile starts inactive.
        val repo = load("A904", rules = emptyList())
        val tile = Robolectric.buildService(AlarmTileService::class.java).create().get()
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals("выключен", tile.qsTile.subtitle)
        // A click turns the alarm on. The subtitle then shows the next ring, 60 minutes before the
        // class, as weekday, date and time in Russian.
        tile.onClick()
        assertTrue(repo.settings.value.alarm.enabled)
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        val dayTime = DateTimeFormatter.ofPattern("EEEE, d MMMM, HH:mm", Locale.forLanguageTag("ru"))
        assertEquals(t.minusMinutes(60).format(dayTime), tile.qsTile.subtitle)
        // A second click turns the alarm off and cancels every fire alarm.
        tile.onClick()
        assertEquals("выключен", tile.qsTile.subtitle)
        assertEquals(emptyMap<Int, Long>(), fireAlarms())
    }

    @Test fun fullScreenReminderAtMostOnceADay() {
        permit()
        val repo = Repository.get(app)
        repo.updateSettings { it.copy(alarm = it.alarm.copy(enabled = true)) }
        // With the alarm on and notifications permitted, the reminder posts a notice whose tap
        // opens the system's full-screen-intent setting.
        Notifications.remindFullScreenPermissionIfNeeded(app)
        val note = nm.getNotification(Notifications.ID_FULLSCREEN_PERMISSION)
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, shadowOf(note.contentIntent).savedIntent.action)
        app.getSystemService(NotificationManager::class.java).cancelAll()
        // A second call right away posts nothing, because the last reminder is under a day old.
        Notifications.remindFullScreenPermissionIfNeeded(app)
        assertNull(nm.getNotification(Notifications.ID_FULLSCREEN_PERMISSION))
        // Moving the stored time back by one day plus 1 ms puts it just past the 24-hour gap, so
        // the next call posts again.
        repo.prefs.lastFullScreenNudgeAt -= 24 * 3_600_000L + 1
        Notifications.remindFullScreenPermissionIfNeeded(app)
        assertTrue(nm.getNotification(Notifications.ID_FULLSCREEN_PERMISSION) != null)
    }

    /** Whether [alarm] is due [delay] ms after a moment between [since] and now. */
    private fun due(alarm: ShadowAlarmManager.ScheduledAlarm, since: Long, delay: Long) =
        alarm.triggerAtTime - delay in since..System.currentTimeMillis()

    /**
     * Runs everything queued on the paused main looper; this is how broadcasts sent through
     * PendingIntents reach their receivers in these tests.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * single fails the test unless exactly one scheduled alarm has that action.
     */
    private fun alarm(action: String) = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == action }

    /** Delivers the pending broadcasts, then runs the ring service the receiver started; checks it rings. */
    private fun ring(): ServiceController<AlarmRingService> {
        // Registers the default alarm ringtone with ShadowMediaPlayer. Without media info for that
        // URI the player could not be prepared.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(app, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)), ShadowMediaPlayer.MediaInfo())
        var player: ShadowMediaPlayer? = null
        // The create listener captures the shadow of the player the service makes, so its playing
        // state can be checked.
        ShadowMediaPlayer.setCreateListener { _, shadow -> player = shadow }
        idle()
        val intent = shadowOf(app).nextStartedService
        assertEquals(AlarmRingService::class.java.name, intent.component!!.className)
        // The service is built from the exact intent the receiver started, so that intent's extras
        // reach onStartCommand.
        val service = Robolectric.buildService(AlarmRingService::class.java, intent).create().startCommand(0, 0)
        assertTrue(AlarmRingService.ringing.value)
        assertTrue(player!!.isReallyPlaying)
        assertTrue(shadowOf(app.getSystemService(Vibrator::class.java)).isVibrating)
        return service
    }

    /**
     * at gives both the lesson's weekday and its start time.
     */
    data class Lesson(val at: ZonedDateTime, val subject: String, val room: String = "101")

    companion object {
        val HM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

        /**
         * Truncated to whole minutes, so times built from it match the HH:mm values written to
         * data.json exactly.
         */
        fun now(): ZonedDateTime = ZonedDateTime.now(COLLEGE_ZONE).truncatedTo(ChronoUnit.MINUTES)

        fun ms(t: ZonedDateTime) = t.toInstant().toEpochMilli()

        /** Writes group [name]'s data.json in the stand-in: each lesson on its moment's weekday, 90 minutes long. */
        fun writeGroup(name: String, vararg lessons: Lesson) {
            val days = JSONObject()
            // Lessons are sorted by time of day, then grouped by weekday code, so periods count 1,
            // 2 and so on in time order within each day.
            lessons.sortedBy { it.at.toLocalTime() }.groupBy { DayKey.of(it.at.dayOfWeek).code }.forEach { (code, list) ->
                days.put(code, JSONArray(list.mapIndexed { i, l ->
                    val end = minOf(l.at.plusMinutes(90), l.at.with(LocalTime.of(23, 59)))
                    JSONObject().put("period", "${i + 1}").put("start", l.at.format(HM)).put("end", end.format(HM))
                        .put("subject", l.subject).put("teacher", "Орлова А.А.").put("room", l.room)
                }))
            }
            // Writes dataDir/name/data.json, creating the group folder if needed and replacing any
            // earlier file.
            File(TestHost.stubs.timetable.dataDir, name).apply { mkdirs() }.resolve("data.json")
                .writeText(JSONObject().put("group", name).put("days", days).toString())
        }

        /** Lets the app post notifications and set exact alarms. */
        fun permit() {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
            ShadowAlarmManager.setCanScheduleExactAlarms(true)
        }

        /** Selects group [name] and turns the alarm on with [rules], or leaves it off when there are none. */
        fun load(name: String, rules: List<AlarmRule> = listOf(AlarmRule(1, 60), AlarmRule(2, 30))): Repository {
            permit()
            val repo = Repository.get(ApplicationProvider.getApplicationContext())
            runBlocking { repo.selectGroup(name) }
            // The new AlarmConfig sets only enabled and rules, so its other fields take their
            // defaults rather than keeping the current settings.
            if (rules.isNotEmpty()) repo.updateSettings { it.copy(alarm = AlarmConfig(enabled = true, rules = rules)) }
            return repo
        }
    }
}

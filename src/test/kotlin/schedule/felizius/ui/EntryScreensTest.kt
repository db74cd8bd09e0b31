/*
 * Drives MainActivity over group folders written by MainScreenData.writeGroup, and checks the
 * group entry screen, the blocked, not-found and change-group screens, and both the optional and
 * the blocking update screens. Each test writes a group's files and sometimes selects the group
 * through Repository before launching. It then rewrites the files and calls refresh, so the
 * repository's status and the visible screen change together. Assertions read the repository's
 * settings and snapshot alongside the UI, and awayFromMidnight runs before each test so today's
 * lessons stay on today's weekday.
 */
package schedule.felizius.ui

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.data.LoadStatus
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import schedule.felizius.ui.MainScreenData.awayFromMidnight
import schedule.felizius.ui.MainScreenData.closedPortUrl
import schedule.felizius.ui.MainScreenData.lesson
import schedule.felizius.ui.MainScreenData.show
import schedule.felizius.ui.MainScreenData.today
import schedule.felizius.ui.MainScreenData.waitFor
import schedule.felizius.ui.MainScreenData.writeGroup

/** Choosing a group and the blocked / update screens (jobs 1–2) through MainActivity. */
@RunWith(AppRunner::class)
class EntryScreensTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val app: Application get() = ApplicationProvider.getApplicationContext()
    private val repo: Repository get() = Repository.get(app)
    /**
     * A single lesson on today's weekday; its teacher and room line "Морозов В.Н. · каб. 212" is
     * what the tests look for to know the schedule is on screen.
     */
    private val lessons get() = mapOf(today to listOf(lesson("1", "08:30", "10:00", "Базы данных", "Морозов В.Н.", "212")))

    @Before fun start() = awayFromMidnight()

    @After fun end() {
        // pointHere runs before the process ends, so a test that left timetable.baseUrl on a
        // closed port does not carry that address into the next test.
        TestHost.stubs.pointHere()
        TestHost.endProcess()
    }

    /**
     * Blocks the test thread until one refresh returns and hands back its LoadStatus for the
     * assertions.
     */
    private fun refresh() = runBlocking { repo.refresh(RefreshSource.UI) }

    @Test fun onboardingIgnoresBlankInputReportsEachErrorThenShowsTheGroupsDay() {
        writeGroup(G, lessons)
        writeGroup(UNPAID, lessons, accessible = false)
        ActivityScenario.launch(MainActivity::class.java)
        fun enter(text: String) {
            rule.onNode(hasSetTextAction()).performTextReplacement(text)
            rule.onNodeWithText("Продолжить").performClick()
        }
        // Whitespace-only input must produce no error: after idling, no node containing the
        // not-found text may exist.
        enter("   ")
        rule.waitForIdle()
        rule.onAllNodesWithText("Такого потока нет", substring = true).assertCountEquals(0)
        enter("нет-такого")
        rule.waitFor("Такого потока нет. Номер — как в адресе сайта.")
        enter(UNPAID)
        rule.waitFor("Доступ к расписанию этого потока не оплачен. Обратитесь к старосте.")
        // A port with nothing listening makes the next attempt fail as no connection, and the
        // group must stay unselected.
        System.setProperty("timetable.baseUrl", closedPortUrl())
        enter(G)
        rule.waitFor("Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.")
        assertNull(repo.settings.value.group)

        // pointHere precedes the retry, so the same group code now loads and the main screen
        // opens.
        TestHost.stubs.pointHere()
        enter(G)
        // The main screen comes with the group's data; its app.json (the header's specialty) with the first refresh.
        rule.waitUntil(10_000) { repo.snapshot.value.app != null }
        assertEquals(G, repo.settings.value.group)
        rule.show("Тестовая специальность")
        rule.show("Сегодня")
        rule.show("Морозов В.Н. · каб. 212")
    }

    @Test fun blockedScreenChecksAgainAndChangesTheGroup() {
        writeGroup(G, lessons)
        // The group is selected while still accessible, then its app.json is rewritten as not
        // paid, so the launch opens on the blocked screen.
        runBlocking { repo.selectGroup(G) }
        writeGroup(G, lessons, accessible = false)
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitFor("Доступ к расписанию потока не оплачен", substring = true)
        writeGroup(G, lessons)
        rule.onNodeWithText("Проверить снова").performClick()
        rule.waitUntil(10_000) { repo.snapshot.value.status == LoadStatus.OK }
        rule.show("Морозов В.Н. · каб. 212")

        // Gone from the server: the saved schedule stays on screen.
        File(TestHost.stubs.timetable.dataDir, G).deleteRecursively()
        assertEquals(LoadStatus.NOT_FOUND, refresh())
        rule.show("Морозов В.Н. · каб. 212")

        writeGroup(G, lessons, accessible = false)
        // Once refresh reports NOT_PAID the screen offers changing the group, which clears the
        // selection and returns to the group entry field.
        assertEquals(LoadStatus.NOT_PAID, refresh())
        rule.waitFor("Сменить поток")
        rule.onNodeWithText("Сменить поток").performClick()
        rule.waitFor("Продолжить")
        assertNull(repo.settings.value.group)

        // A group unknown to the server with nothing saved: the not-found screen.
        repo.updateSettings { it.copy(group = "нет-такого") }
        assertEquals(LoadStatus.NOT_FOUND, refresh())
        rule.waitFor("Расписание этого потока не найдено. Возможно, поток отключён или номер изменился.")
    }

    @Test fun aNewerVersionIsOfferedAndAMinimumAboveThisBuildBlocksTheApp() {
        // Both writes keep latest_version at 9 and change only min_version: 8 gives the optional
        // banner and 9 the blocking screen, so the test holds only for a build whose version is 8.
        fun write(min: Int) = writeGroup(G, lessons, app = """"app":{"latest_version":9,"min_version":$min,"apk_url":"$APK"}""")
        write(8)
        runBlocking { repo.selectGroup(G) }
        ActivityScenario.launch(MainActivity::class.java)
        rule.show("⬇ Доступна новая версия приложения")

        write(9)
        refresh()
        rule.waitFor("Нужно обновить приложение")
        rule.onNodeWithText("Скачать новую версию").performClick()
        // Robolectric's nextStartedActivity hands out queued intents one at a time and null when
        // none are left, so the sequence collects every activity started by the click.
        val started = generateSequence { shadowOf(app).nextStartedActivity }.toList()
        assertTrue(started.any { it.action == Intent.ACTION_VIEW && it.dataString == APK })
    }

    private companion object {
        const val G = "7711"
        const val UNPAID = "7712"
        const val APK = "https://timetable.example/app/timetable-9.apk"
    }
}

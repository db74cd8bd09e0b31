/*
 * Tests the settings screen, reached from the main screen's settings link, for a group whose
 * folder is a copy of 2624. Each test copies the folder, selects the group and may change
 * repository settings before launch. It then taps, toggles and types on screen and checks the
 * result in repo.settings, in the package manager's launcher alias states or in Robolectric's
 * AlarmManager shadow. The weather test changes the weather server's conditions, which end puts
 * back.
 */
package schedule.felizius.ui

import android.app.AlarmManager
import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import kotlin.math.abs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.core.logic.AlarmRule
import schedule.felizius.data.Repository
import stubs.WeatherServer

/** Settings (job 7) through MainActivity with a group chosen on the timetable stand-in. */
@RunWith(AppRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val repo: Repository get() = Repository.get(ctx)
    /**
     * Null unless a test replaced the weather conditions; end restores only a non-null value.
     */
    private var weather: WeatherServer.Conditions? = null

    @After fun end() {
        weather?.let { TestHost.stubs.weather.conditions = it }
        TestHost.endProcess()
    }

    /**
     * prepare runs on the repository after the group is selected and before the activity starts,
     * so its settings are what the screen first shows.
     */
    private fun openSettings(prepare: Repository.() -> Unit = {}) {
        val dir = TestHost.stubs.timetable.dataDir
        File(dir, "2624").copyRecursively(File(dir, GROUP), overwrite = true)
        runBlocking { repo.selectGroup(GROUP) }
        repo.prepare()
        ActivityScenario.launch(MainActivity::class.java)
        rule.onNodeWithText("⚙ настройки").performClick()
        rule.onNodeWithText("Настройки").assertExists()
    }

    private fun show(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Waits for idle after the click, so the caller's assertions run once the UI has settled.
     */
    private fun tap(text: String) {
        show(text)
        rule.onNodeWithText(text).performClick()
        rule.waitForIdle()
    }

    /** Clicks the switch on the row of [label] (the switch nearest to it vertically). */
    private fun toggle(label: String) {
        show(label)
        // Picks the switch whose centre is vertically nearest the label's centre: for a label at y
        // = 400 and switches at 120 and 410, the one at 410 is clicked.
        val y = rule.onNodeWithText(label).fetchSemanticsNode().boundsInRoot.center.y
        val id = rule.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { abs(it.boundsInRoot.center.y - y) }.id
        rule.onNode(SemanticsMatcher("switch #$id") { it.id == id }).performClick()
        rule.waitForIdle()
    }

    /**
     * Only an explicit COMPONENT_ENABLED_STATE_ENABLED counts; the default or disabled state reads
     * as off.
     */
    private fun aliasOn(name: String) = ctx.packageManager.getComponentEnabledSetting(
        ComponentName(ctx, "schedule.felizius.$name")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test fun opensFromMainScreenSwitchesSettingsAndGoesBack() {
        openSettings()
        tap("1-я")
        assertEquals(1, repo.settings.value.subgroup)
        assertEquals(1, repo.settings.value.alarm.subgroup)

        // The style switch: off stores plainStyle and gives back the default launcher icon.
        assertTrue(aliasOn("IconStyle1"))
        toggle("🌌 Северное сияние")
        assertTrue(repo.settings.value.plainStyle)
        assertTrue(aliasOn("IconDefault") && !aliasOn("IconStyle1"))
        toggle("🌌 Северное сияние")
        assertFalse(repo.settings.value.plainStyle)
        assertTrue(aliasOn("IconStyle1") && !aliasOn("IconDefault"))
        // With the style switch on, turning off this option alone gives the launcher IconDefault
        // again.
        toggle("Менять иконку под стиль потока")
        assertFalse(repo.settings.value.styleIcon)
        assertTrue(aliasOn("IconDefault"))

        toggle("Присылать уведомления")
        assertFalse(repo.settings.value.notifications)

        // The back arrow is scrolled into view first; after the click the main screen's settings
        // link must be present again.
        show("←")
        rule.onNodeWithText("←").performClick()
        rule.onNodeWithText("⚙ настройки").assertExists()
    }

    @Test fun alarmRulesAreAddedEditedDeletedAndTheTestRingsInAMinute() {
        openSettings()
        tap("+ ещё будильник")
        assertEquals(listOf(AlarmRule(1, 60), AlarmRule(2, 45)), repo.settings.value.alarm.rules)
        // The new rule's hours field (fields: rule 1 h, min, rule 2 h, min): 0 h 45 min becomes 1 h 45 min.
        rule.onAllNodes(hasSetTextAction())[2].performTextReplacement("1")
        // Rule 2's hours become 1, so its lead is 1 × 60 + 45 = 105 minutes.
        assertEquals(105, repo.settings.value.alarm.rules[1].leadMinutes)
        show("+ ещё будильник")
        // Index 1 is the second rule's delete button; once a single rule is left, no delete button
        // remains.
        rule.onAllNodesWithText("удалить")[1].performClick()
        rule.waitForIdle()
        assertEquals(listOf(AlarmRule(1, 60)), repo.settings.value.alarm.rules)
        rule.onAllNodesWithText("удалить").assertCountEquals(0)

        // An individual group is added, then removed again by a second tap.
        tap("группа Смирнова О.В.")
        assertEquals(setOf(7L), repo.settings.value.alarm.individualGroupIds)
        tap("группа Смирнова О.В.")
        assertEquals(emptySet<Long>(), repo.settings.value.alarm.individualGroupIds)

        // before and after bracket the tap, so the trigger time must lie between before + 60 000
        // and after + 60 000 ms.
        val before = System.currentTimeMillis()
        tap("Проверить: позвонить через минуту")
        val after = System.currentTimeMillis()
        val am = shadowOf(ctx.getSystemService(AlarmManager::class.java))
        // single fails unless exactly one scheduled alarm's PendingIntent carries ACTION_TEST.
        val test = am.scheduledAlarms.single { shadowOf(it.operation).savedIntent.action == AlarmScheduler.ACTION_TEST }
        assertTrue(test.triggerAtMs in before + 60_000..after + 60_000)
        // The alarm is set with an AlarmClockInfo whose trigger time equals the alarm's own.
        assertEquals(test.triggerAtMs, test.alarmClockInfo!!.triggerTime)
        rule.onNodeWithText("Будильник зазвонит через минуту. Можно заблокировать экран.").assertExists()
    }

    @Test fun weatherPreviewShowsTheStandInsAnswer() {
        weather = TestHost.stubs.weather.conditions
        // The conditions are replaced before the screen opens, and the old value is kept for end.
        TestHost.stubs.weather.conditions = WeatherServer.Conditions(1.0, -2.6, 0.0, 3, 6.6)
        openSettings()
        toggle("Предупреждать о погоде")
        assertTrue(repo.settings.value.weather.enabled)
        show("Посмотреть, что за окном")
        // The wind threshold field is found by its current text 8; after the replacement windFrom
        // is 5.
        rule.onNode(hasSetTextAction() and hasText("8")).performTextReplacement("5")
        assertEquals(5, repo.settings.value.weather.windFrom)
        tap("Посмотреть, что за окном")
        val answer = "Сильный ветер, 7 м/с — куртку с капюшоном."
        // Whichever service answers first wins; a non-primary one adds its name on a second line.
        rule.waitUntil(10_000) { rule.onAllNodesWithText(answer, substring = true).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun muteAllAsksFirstAndChangingTheGroupLeadsToOnboarding() {
        // Alarm and weather are switched on before launch, so all three are on when the
        // confirmation appears.
        openSettings { updateSettings { it.copy(alarm = it.alarm.copy(enabled = true), weather = it.weather.copy(enabled = true)) } }
        tap("Выключить всё")
        rule.onNodeWithText("Выключить уведомления о заменах, будильник и погоду? Включить их снова можно ниже.").assertExists()
        // Opening the confirmation changes no setting until it is accepted.
        repo.settings.value.let { assertTrue(it.notifications && it.alarm.enabled && it.weather.enabled) }
        tap("Да, выключить")
        repo.settings.value.let { assertFalse(it.notifications || it.alarm.enabled || it.weather.enabled) }
        rule.onAllNodesWithText("Да, выключить").assertCountEquals(0)

        // Changing the group clears the selection and brings back the group entry screen.
        tap("Сменить поток")
        assertNull(repo.settings.value.group)
        rule.onNodeWithText("Продолжить").assertExists()
    }

    private companion object {
        const val GROUP = "set6"
    }
}

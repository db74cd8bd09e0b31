/*
 * Opens the month history from the main screen for a group whose files are a copy of folder 2624.
 * It checks the month title, the month's lesson count, the previous month, the accent dots on
 * calendar days and one day's lessons. Expected counts come from the copied data.json: every date
 * takes the lessons listed under its weekday's code, so a month's total is the sum over its dates.
 * Native graphics mode lets the test draw the window into a bitmap and read pixel colours under
 * the day labels.
 */
package schedule.felizius.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.temporal.TemporalAdjusters
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.style.Labels
import schedule.felizius.data.Repository

/** History (job 6) through MainActivity: the month from the stand-in's history.json. */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HistoryScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    @After fun end() = TestHost.endProcess()

    private fun scrollTo(text: String) = rule.onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    private fun waitFor(text: String) =
        rule.waitUntil(10_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    @Test fun monthWithDotsPreviousMonthAndADaysLessons() {
        val dir = File(TestHost.stubs.timetable.dataDir, "hist6")
        // Overwrites any earlier copy, so the folder matches 2624 at the start of each run.
        File(dir.parentFile, "2624").copyRecursively(dir, overwrite = true)
        val week = JSONObject(File(dir, "data.json").readText()).getJSONObject("days")
        // dayOfWeek.value runs from 1 for Monday to 7 for Sunday and indexes CODES; a weekday
        // absent from days counts as zero lessons.
        fun lessons(d: LocalDate) = week.optJSONArray(CODES[d.dayOfWeek.value - 1])?.length() ?: 0
        fun count(from: LocalDate, to: LocalDate): String {
            // datesUntil excludes its end, hence plusDays(1); if the week had two lessons under
            // ПН, none on other days, and the range held four Mondays, n would be 8.
            val n = from.datesUntil(to.plusDays(1)).mapToInt { lessons(it) }.sum()
            return if (n > 0) "$n ${Labels.PLAIN_FALLBACK.lessons(n)}" else "записей нет"
        }
        runBlocking { Repository.get(ApplicationProvider.getApplicationContext<Context>()).selectGroup("hist6") }
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        scrollTo("история пар за месяц")
        rule.onNodeWithText("история пар за месяц").performClick()
        rule.onNodeWithText("История пар").assertExists()

        val today = LocalDate.now(COLLEGE_ZONE)
        waitFor("${MONTHS[today.monthValue - 1]} ${today.year}")
        // The current month is counted only from its first day through today, not to the month's
        // end.
        waitFor(count(today.withDayOfMonth(1), today))

        rule.onNodeWithText("‹").performClick()
        // withDayOfMonth(1) comes before minusMonths, so prev is the 1st and the range below
        // covers the whole previous month.
        val prev = today.withDayOfMonth(1).minusMonths(1)
        waitFor("${MONTHS[prev.monthValue - 1]} ${prev.year}")
        waitFor(count(prev, prev.with(TemporalAdjusters.lastDayOfMonth())))

        // A day with lessons has a dot in the accent colour; a day without has none.
        val monday = prev.with(TemporalAdjusters.firstInMonth(DayOfWeek.MONDAY))
        val sunday = prev.with(TemporalAdjusters.firstInMonth(DayOfWeek.SUNDAY))
        lateinit var screen: Bitmap
        // The window is drawn once, after the calendar shows the previous month, so hasDot can
        // only test dates of that month.
        scenario.onActivity { a ->
            val v = a.window.decorView
            screen = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        }
        fun hasDot(d: LocalDate): Boolean {
            val b = rule.onNodeWithText("${d.dayOfMonth}").fetchSemanticsNode().boundsInWindow
            // Scans every pixel inside the day label's window bounds and needs at least one to
            // equal ACCENT exactly.
            return (b.left.toInt() until b.right.toInt()).any { x ->
                (b.top.toInt() until b.bottom.toInt()).any { y -> screen.getPixel(x, y) == ACCENT }
            }
        }
        // The Monday must itself have lessons in data.json for its dot to mean anything; the
        // Sunday check assumes the copied week lists nothing under ВС.
        assertTrue(lessons(monday) > 0 && hasDot(monday))
        assertFalse(hasDot(sunday))

        // Selecting the Monday lists its lessons under a day-and-month heading, and every subject
        // listed under ПН must be reachable by scrolling.
        rule.onNodeWithText("${monday.dayOfMonth}").performClick()
        scrollTo("${monday.dayOfMonth} ${MONTHS[prev.monthValue - 1]}")
        val first = week.getJSONArray("ПН")
        for (i in 0 until first.length()) {
            scrollTo(first.getJSONObject(i).getString("subject"))
        }
    }

    private companion object {
        val CODES = listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val MONTHS = listOf("Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь")
        /** The sample style's --accent, #5FD3B5. */
        const val ACCENT = 0xFF5FD3B5.toInt()
    }
}

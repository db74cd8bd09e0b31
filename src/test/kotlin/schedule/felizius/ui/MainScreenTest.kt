/*
 * Writes one group's timetable files into the data directory and adds helpers that wait for or
 * scroll to text. With these it tests the main screen: day choice by tab and by intent extra, the
 * current-lesson card and its dialog, notes, changes, announcements, individual lessons and the
 * teacher and group searches. Lesson times are built relative to the current minute in
 * COLLEGE_ZONE, so every test first calls awayFromMidnight to keep them within one day. Each test
 * writes files, selects the group through open and launches MainActivity. Where it changes the
 * files again, it calls refresh so the screen follows.
 */
package schedule.felizius.ui

import android.content.Context
import android.content.Intent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.temporal.ChronoUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.model.DayKey
import schedule.felizius.data.LoadStatus
import schedule.felizius.data.Prefs
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import schedule.felizius.ui.MainScreenData.at
import schedule.felizius.ui.MainScreenData.awayFromMidnight
import schedule.felizius.ui.MainScreenData.lesson
import schedule.felizius.ui.MainScreenData.show
import schedule.felizius.ui.MainScreenData.today
import schedule.felizius.ui.MainScreenData.waitFor
import schedule.felizius.ui.MainScreenData.writeGroup

/** Group folders on the timetable stand-in, written for the UI tests; lessons on today's weekday. */
internal object MainScreenData {
    /**
     * Computed on every access from today's date in COLLEGE_ZONE, not stored.
     */
    val today: DayKey get() = DayKey.of(LocalDate.now(COLLEGE_ZONE).dayOfWeek)

    /** "HH:mm" of the current college minute plus [min]. */
    fun at(min: Long): String = LocalTime.now(COLLEGE_ZONE).truncatedTo(ChronoUnit.MINUTES).plusMinutes(min).format(HHMM)

    /** Lessons sit a few minutes around now on today's weekday: wait out the minutes around midnight. */
    fun awayFromMidnight() {
        // The window from 23:53 to 00:01 leaves room for at(4) and at(-1) without crossing
        // midnight. Inside it the thread sleeps until 00:01:05: from 23:55 the duration is
        // negative, so a day is added, giving 6 min 5 s; from 00:00:30 it is 35 s.
        val now = LocalTime.now(COLLEGE_ZONE)
        if (now >= LocalTime.of(23, 53) || now < LocalTime.of(0, 1)) {
            Thread.sleep(Duration.between(now, LocalTime.of(0, 1, 5)).let { if (it.isNegative) it.plusDays(1) else it }.toMillis())
        }
    }

    /**
     * Builds one lesson object by string templating; extra is pasted in verbatim before the
     * closing brace, so callers pass it starting with a comma.
     */
    fun lesson(period: String, start: String, end: String, subject: String,
               teacher: String = "Петров А.С.", room: String = "214", extra: String = "") =
        """{"period":"$period","start":"$start","end":"$end","subject":"$subject","teacher":"$teacher","room":"$room"$extra}"""

    /** [app] is more of app.json's members, e.g. `"announcements":[…]`. */
    fun writeGroup(
        name: String, days: Map<DayKey, List<String>>, changes: List<String> = emptyList(), app: String = "",
        accessible: Boolean = true, teachers: String = "{}", groups: String = "{}",
    ) {
        // mkdirs creates the folder when needed; each file below is rewritten whole, so a second
        // call replaces the earlier schedule and access flag.
        val dir = File(TestHost.stubs.timetable.dataDir, name).apply { mkdirs() }
        // Each day becomes "code":[lessons], joined by commas; an empty map gives "days":{}.
        val week = days.entries.joinToString(",") { (d, l) -> "\"${d.code}\":[${l.joinToString(",")}]" }
        // updated_at is fixed, which is why the screens show 07:40 as the update time whenever the
        // test runs.
        File(dir, "data.json").writeText("""{"group":"$name","updated_at":"2025-10-13T07:40:00+07:00",""" +
            """"days":{$week},"recent_changes":[${changes.joinToString(",")}]}""")
        // Extra app members follow the access object, with a comma only when there are any: for
        // app = "\"announcements\":[]" the file ends {"accessible":true},"announcements":[]}.
        File(dir, "app.json").writeText("""{"group":"$name","specialty":"Тестовая специальность",""" +
            """"access":{"accessible":$accessible}${if (app.isEmpty()) "" else ",$app"}}""")
        File(dir, "teachers.json").writeText(teachers)
        File(dir, "groups.json").writeText(groups)
    }

    /**
     * Binds port 0 to get a free local port and closes the socket when use returns, so a
     * connection there is expected to be refused.
     */
    fun closedPortUrl(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}" }

    /**
     * Scrolls the one node with a scroll-to-index action until a node with this text is composed;
     * it fails if the screen has no such container or more than one.
     */
    fun ComposeTestRule.show(text: String) = onNode(hasScrollToIndexAction()).performScrollToNode(hasText(text))

    /**
     * Polls the semantics tree for up to 10 s; with substring the text may be part of a node's
     * text.
     */
    fun ComposeTestRule.waitFor(text: String, substring: Boolean = false) =
        waitUntil(10_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }
}

/** The main schedule screen, the lesson dialog and the searches (jobs 3–5) through MainActivity. */
@RunWith(AppRunner::class)
class MainScreenTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val repo: Repository get() = Repository.get(ctx)

    @Before fun start() = awayFromMidnight()

    @After fun end() {
        TestHost.stubs.pointHere()
        TestHost.endProcess()
    }

    private fun open(intent: Intent = Intent(ctx, MainActivity::class.java)): ActivityScenario<MainActivity> {
        // Selecting must report OK before launch, so the activity starts with the group's data
        // already in the repository.
        runBlocking { assertEquals(LoadStatus.OK, repo.selectGroup(G)) }
        return ActivityScenario.launch(intent)
    }

    private fun refresh() = runBlocking { repo.refresh(RefreshSource.UI) }

    /**
     * Scrolling comes first because onNodeWithText finds only composed nodes, and a lazy list
     * composes only what is near the viewport.
     */
    private fun tap(text: String) {
        rule.show(text)
        rule.onNodeWithText(text).performClick()
    }

    /** The text field of the panel titled [title]. */
    private fun field(title: String): SemanticsNodeInteraction {
        rule.show(title)
        // Takes the text field whose top is at or below the title's bottom and closest to it, then
        // matches it by semantics id; minBy throws if no text field lies below the title.
        val y = rule.onNodeWithText(title).fetchSemanticsNode().boundsInRoot.bottom
        val id = rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes()
            .filter { it.boundsInRoot.top >= y }.minBy { it.boundsInRoot.top }.id
        return rule.onNode(SemanticsMatcher("field of $title") { it.id == id })
    }

    @Test fun theDayExtraAndTheTabsChooseTheDayWithEachLessonsDetails() {
        // other is always WED or THU and never today; empty is MON or TUE, so it is neither today
        // nor other. Only other gets lessons.
        val other = if (today == DayKey.WED) DayKey.THU else DayKey.WED
        val empty = listOf(DayKey.MON, DayKey.TUE).first { it != today }
        writeGroup(G, mapOf(
            other to listOf(
                lesson("1", "08:30", "10:00", "Операционные системы", "Морозов В.Н.", "Д"),
                lesson("2", "10:10", "11:40", "Основы алгоритмизации",
                    extra = ""","subject2":"Иностранный язык","teacher2":"Смирнова О.В.","room2":"118""""),
                lesson("3", "12:20", "13:50", "Компьютерные сети", extra = ""","parts":[""" +
                    """{"label":"1 гр.","start":"12:20","end":"13:05","subgroup":1},{"label":"2 гр.","start":"13:05","end":"13:50","subgroup":2}]"""),
                lesson("4", "14:00", "15:30", "История", "Кузнецов Д.И.", "201",
                    ""","also_in_room":[{"group":"2625","label":"","subject":"История"}]"""),
            ),
        ))
        // The day extra makes the launch open on other's tab instead of today's.
        val scenario = open(Intent(ctx, MainActivity::class.java).putExtra("day", other.code))
        rule.show("Пары на ${other.fullAccusative}")
        // No lessons today: the hero card names the next day with lessons.
        val offset = (other.ordinal - today.ordinal + 7) % 7
        rule.show("сегодня пар нет")
        // The offset counts days forward from today to other in enum order: ordinals 6 and 0 give
        // (0 − 6 + 7) % 7 = 1, so the card says завтра; any other offset names the weekday.
        rule.show("дальше — ${if (offset == 1) "завтра" else other.full}, 08:30")
        // Room Д is shown as Дистанционно; subject2, parts and also_in_room each add one of the
        // lines checked next.
        rule.show("Морозов В.Н. · Дистанционно")
        rule.show("Иностранный язык · Смирнова О.В. · каб. 118")
        rule.show("1 гр. 12:20–13:05")
        rule.show("2 гр. 13:05–13:50")
        rule.show("также у группы 2625")

        // (Today's tab, selected by default, is seen in EntryScreensTest; on a Sunday it has no tab here.)
        tap(empty.code)
        rule.show("Пары на ${empty.fullAccusative}")
        rule.show("пар нет")
        // A recreated activity keeps the tapped day; the launch's extra was used once.
        scenario.recreate()
        rule.show("Пары на ${empty.fullAccusative}")
        // The app already open: a notification's intent selects its day; one without a day changes nothing.
        fun newIntent(intent: Intent) = scenario.onActivity {
            // callActivityOnNewIntent delivers the intent to the running activity without
            // recreating it.
            InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(it, intent)
        }
        newIntent(Intent(ctx, MainActivity::class.java).putExtra("day", other.code))
        rule.show("Пары на ${other.fullAccusative}")
        newIntent(Intent(ctx, MainActivity::class.java))
        rule.show("Пары на ${other.fullAccusative}")
    }

    @Test fun heroCardShowsTheLessonTheBreakAndTheDaysEndAndOpensTheLessonDialog() {
        // At 14:07:20 these are 14:07, 14:10 and 14:11: lesson 1 is in progress and lesson 2
        // follows directly.
        val (now, end, last) = listOf(at(0), at(3), at(4))
        writeGroup(G, mapOf(today to listOf(
            lesson("1", now, end, "Компьютерные сети", room = "Д"),
            lesson("2", end, last, "Базы данных"),
        )))
        open()
        rule.waitFor("идёт сейчас · №1")
        rule.onNodeWithText("до конца", substring = true).assertExists()
        rule.onNodeWithText("дальше — Базы данных, $end").assertExists()

        rule.onNodeWithText("идёт сейчас · №1").performClick()
        rule.waitFor("Закрыть")
        rule.onNodeWithText("$now – $end").assertExists()
        rule.onNodeWithText("№1").assertExists()
        rule.onNodeWithText("Осталось").assertExists()
        rule.onNodeWithText("Закрыть").performClick()
        rule.waitUntil(10_000) { rule.onAllNodesWithText("Закрыть").fetchSemanticsNodes().isEmpty() }

        // With lesson 1 dropped, now falls in the gap before lesson 2, shown as a break counting
        // down to its start.
        writeGroup(G, mapOf(today to listOf(lesson("2", end, last, "Базы данных"))))
        refresh()
        rule.waitFor("перерыв")
        rule.onNodeWithText("до начала", substring = true).assertExists()

        // A lesson from the previous minute to the current one counts as finished, e.g.
        // 14:06–14:07 at 14:07:20.
        val (start, over) = listOf(at(-1), at(0))
        writeGroup(G, mapOf(today to listOf(lesson("1", start, over, "Базы данных"))))
        refresh()
        rule.waitFor("на сегодня пары закончились")
        // Nothing else this week: the next is the same lesson a week later.
        rule.onNodeWithText("дальше — ${today.full}, $start").assertExists()
    }

    @Test fun aNoteIsSavedToItsLimitAndShownAgainAfterRecreation() {
        writeGroup(G, mapOf(today to listOf(lesson("1", "08:30", "10:00", "Базы данных"))))
        val scenario = open()
        tap("+ заметка")
        // 13 characters plus 90 exclamation marks make 103, and the expectation is cut with
        // take(Prefs.NOTE_MAX) to match what is stored.
        val text = "взять флешку " + "!".repeat(90)
        rule.onNode(hasSetTextAction() and isFocused()).performTextInput(text)
        // The IME action submits the note, which is stored under the day code and the lesson's
        // period, here "${today.code}-1".
        rule.onNode(hasSetTextAction() and isFocused()).performImeAction()
        val saved = text.take(Prefs.NOTE_MAX)
        assertEquals(mapOf("${today.code}-1" to saved), repo.prefs.notes(G))
        rule.show("📝 $saved")
        scenario.recreate()
        rule.show("📝 $saved")
    }

    @Test fun changesAnnouncementsIndividualLessonsAndFooter() {
        val date = LocalDate.now(COLLEGE_ZONE)
        // 125 minutes ago, with nanoseconds dropped for the timestamp; the change list shows it in
        // whole hours as 2 ч назад.
        val detected = LocalDateTime.now(COLLEGE_ZONE).minusMinutes(125).withNano(0)
        writeGroup(G, mapOf(today to listOf(lesson("1", "08:30", "10:00", "Базы данных"))),
            changes = listOf(
                """{"type":"cancelled","day":"ПН","detected_at":"$detected","period":"3","start":"12:20","subject":"История"}""",
                """{"type":"renamed","day":"ПН","detected_at":"$detected"}""",
            ),
            app = """"announcements":[
                {"id":1,"date":"${date.minusDays(1)}","purpose":"старое собрание","expires_at":"${date.minusDays(1)}"},
                {"id":2,"date":"$date","time_text":"14:00","who_with":"Иванова Е.П.","where":"каб. 305","for_whom":"2 гр.","purpose":"пересдача","expires_at":"$date"},
                {"id":3,"weekday":"ЧТ","time_text":"после 3-й пары","purpose":"собрание группы","for_whom":"вся группа","is_pinned":true}],
              "individual_groups":[{"id":7,"teacher_name":"Смирнова О.В.","lessons":[{"day":"ПТ","start_time":"12:20","room":"118"}],
                "students":[{"full_name":"Алексеев Максим","note":"разговорный клуб"},{"full_name":"Белова Анна","note":""}]}]""",
        )
        open()
        // The cancelled change is rendered from its day, period, start and subject.
        rule.show("✕ пн, 3 пара (12:20): История — отменена")
        rule.onNodeWithText("2 ч назад").assertExists()

        // Pinned first; one that expired yesterday is gone, one that expires today stays.
        rule.show("пересдача")
        // Reads a node's top edge in root coordinates; a smaller value is higher on screen.
        fun top(text: String) = rule.onNodeWithText(text).fetchSemanticsNode().boundsInRoot.top
        // The dated announcement shows its date as dd.MM.yyyy followed by its time_text.
        assertTrue(top("📌 Четверг после 3-й пары") < top("${date.format(java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy"))} 14:00"))
        rule.onNodeWithText("Иванова Е.П. · каб. 305 · 2 гр.").assertExists()
        rule.onAllNodesWithText("старое собрание").assertCountEquals(0)

        rule.show("Индивидуальные занятия")
        // Individual group 7 lists two students, so its size line reads состав 2.
        rule.show("состав 2")
        rule.show("пт 12:20 · каб. 118")
        rule.show("Алексеев Максим — разговорный клуб")
        rule.show("обновлено в 07:40")
        rule.show("история пар за месяц")
    }

    @Test fun teacherAndGroupSearchesTellWhereNowOrLaterToday() {
        // Петров's lesson runs from now to end, so it is in progress; the 2625 entry runs from end
        // to last, so that group has no lesson now and its next one starts at end.
        val (now, end, last) = listOf(at(0), at(3), at(4))
        writeGroup(G, mapOf(today to listOf(lesson("1", "08:30", "10:00", "Базы данных"))),
            teachers = """{"Петров А.С.":[{"day":"${today.code}","period":"1","start":"$now","end":"$end","room":"214",""" +
                """"subject":"Компьютерные сети","group":"$G","teacher":"Петров А.С."}],"Морозов В.Н.":[]}""",
            groups = """{"2625":{"label":"СА-25 · Сетевое администрирование","entries":[{"day":"${today.code}","period":"2",""" +
                """"start":"$end","end":"$last","room":"Д","subject":"История","group":"2625","teacher":"Кузнецов Д.И."}]}}""",
        )
        open()
        // Lower-case input still finds Петров А.С.; an unknown name gives the not-found line.
        field("Найти преподавателя").performTextInput("петров")
        rule.waitFor("сейчас: каб. 214 · Компьютерные сети · $G")
        field("Найти преподавателя").performTextReplacement("Сидоров")
        rule.waitFor("преподаватель не найден")

        // The group label is matched regardless of case, and room Д again reads Дистанционно.
        field("Найти поток").performTextInput("са-25")
        rule.waitFor("сейчас пары нет · ближайшая в $end · Дистанционно · История · Кузнецов Д.И.")
        rule.onNodeWithText("2625 · СА-25 · Сетевое администрирование").assertExists()
    }

    @Test fun offlineNoteShowsTheCachedScheduleTime() {
        writeGroup(G, mapOf(today to listOf(lesson("1", "08:30", "10:00", "Базы данных"))))
        runBlocking { repo.selectGroup(G) }
        // Set after selectGroup has loaded, so a saved schedule exists when the launch fails to
        // reach the server.
        System.setProperty("timetable.baseUrl", MainScreenData.closedPortUrl())
        ActivityScenario.launch(MainActivity::class.java)
        rule.waitUntil(10_000) { repo.snapshot.value.status == LoadStatus.OFFLINE }
        val note = "Нет связи с сервером — показано сохранённое расписание (обновлено в 07:40)"
        rule.show(note)
        rule.show("Петров А.С. · каб. 214")

        // After pointHere the next refresh must return OK, and the offline note must then
        // disappear.
        TestHost.stubs.pointHere()
        assertEquals(LoadStatus.OK, refresh())
        rule.waitUntil(10_000) { rule.onAllNodesWithText(note).fetchSemanticsNodes().isEmpty() }
    }

    private companion object {
        const val G = "7721"
    }
}

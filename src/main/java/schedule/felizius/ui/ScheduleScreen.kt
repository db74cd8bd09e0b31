/*
 * Builds the main schedule screen as a single `LazyColumn` whose items depend on the snapshot,
 * settings and flags. The selected day is a saveable day code that falls back to today. A
 * notification can set it through the `openDay` flow, and the day header writes it when a tab is
 * tapped. The `now` State drives the clock, the hero countdown, the progress bar and the highlight
 * on the running lesson. Most sections come from small wrapper objects called inside `with`. The
 * composables further down render those sections, reading colours, labels and fonts from
 * composition locals.
 */
package schedule.felizius.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import java.time.LocalDateTime
import kotlinx.coroutines.flow.MutableStateFlow
import schedule.felizius.BuildConfig
import schedule.felizius.core.logic.IndexSearch
import schedule.felizius.core.logic.NowCalculator
import schedule.felizius.core.logic.NowState
import schedule.felizius.core.logic.Rooms
import schedule.felizius.core.logic.WhereNow
import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.IndexEntry
import schedule.felizius.core.model.Lesson
import schedule.felizius.core.model.ScheduleChange
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.style.Labels
import schedule.felizius.core.text.Texts
import schedule.felizius.data.LoadStatus
import schedule.felizius.data.Prefs
import schedule.felizius.data.Repository
import schedule.felizius.data.Snapshot
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts
import schedule.felizius.ui.theme.LocalLabels

/**
 * Главный экран: шапка, кнопки разрешений и обновления, карточка «сейчас», недавние изменения,
 * вкладки дней с парами выбранного дня, объявления, индивидуальные занятия, поиск и подвал.
 */
@Composable
fun ScheduleScreen(
    repository: Repository,
    snapshot: Snapshot,
    settings: UserSettings,
    now: State<LocalDateTime>,
    openDay: MutableStateFlow<String?>,
    showNotificationLink: Boolean,
    onEnableNotifications: () -> Unit,
    showFullScreenCard: Boolean,
    onOpenFullScreenSettings: () -> Unit,
    onOpenSettings: () -> Unit,
    onOpenHistory: () -> Unit,
    onPlainLessonClick: () -> Unit,
) {
    // Composition locals are read at the top, so every section below shares the same theme and
    // label set.
    val labels = LocalLabels.current
    val colors = LocalAppColors.current
    val context = LocalContext.current
    // AppRoot shows this screen only once a group is chosen.
    val group = settings.group ?: return
    val schedule = snapshot.schedule
    val app = snapshot.app
    // `derivedStateOf` means readers of `today` recompose only when the date changes, not on every
    // tick of `now`.
    val today = remember { derivedStateOf { now.value.toLocalDate() } }
    // Same idea as `today`: this changes only when the weekday rolls over.
    val todayKey = remember { derivedStateOf { DayKey.of(now.value.dayOfWeek) } }
    // The tapped day's code; null means today's tab.
    val selectedCode = rememberSaveable { mutableStateOf<String?>(null) }
    // A day code from a notification's `day` extra selects that day once; the flow is cleared so
    // the same day can be requested again later.
    val requestedDay by openDay.collectAsState()
    // Keyed on `requestedDay`. Clearing `openDay` sets the key to null and restarts the effect,
    // which then does nothing.
    LaunchedEffect(requestedDay) {
        requestedDay?.let { selectedCode.value = it; openDay.value = null }
    }
    // When no day code is saved, or `fromCode` returns null for it, the screen shows today's key.
    val selectedDay = DayKey.fromCode(selectedCode.value) ?: todayKey.value
    // Notes are read from prefs once per group and kept in a `MutableState`, so lesson items can
    // update them without reading prefs again.
    val notes = remember(group) { mutableStateOf(repository.prefs.notes(group)) }
    // With no schedule loaded this is empty, so the empty-day text appears under the tabs.
    val lessons = schedule?.lessonsOn(selectedDay).orEmpty()

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 48.dp),
    ) {
        // Each section is a small object brought into scope with `with` and drawn through its
        // `invoke()` or `Content()`.
        item { with(ScheduleScreenHeaderItem(group, app, now, onOpenSettings)) { invoke() } }
        if (showNotificationLink) {
            item { with(ScheduleScreenNotificationsItem(onEnableNotifications)) { invoke() } }
        }
        if (showFullScreenCard) {
            item { with(ScheduleScreenFullScreenItem(onOpenFullScreenSettings)) { Content() } }
        }
        // The update card appears only when the app info reports an update for this build's
        // `VERSION_CODE`.
        app?.update?.takeIf { it.isUpdateAvailable(BuildConfig.VERSION_CODE) }?.let { update ->
            item { with(ScheduleScreenUpdateItem(context, update)) { Content() } }
        }
        // The offline card appears only for `LoadStatus.OFFLINE`. Other statuses add nothing here.
        if (snapshot.status == LoadStatus.OFFLINE) {
            item { with(ScheduleScreenOfflineItem(schedule, labels)) { Content() } }
        }
        item { with(ScheduleScreenHeroItem(schedule, selectedDay, now, onPlainLessonClick)) { Content() } }
        // `Unknown` changes are dropped first, so a list made only of unknown entries hides the
        // whole panel.
        val changes = schedule?.recentChanges.orEmpty().filter { it !is ScheduleChange.Unknown }
        if (changes.isNotEmpty()) {
            item { with(ScheduleScreenChangesItem(changes, now)) { Content() } }
        }
        // The day header gets `selectedCode` so a tapped tab can write the new day code into it
        // directly.
        item { ScheduleDayHeader(selectedDay, selectedCode, labels, colors, todayKey) }
        if (lessons.isEmpty()) {
            item { EmptyDayText(labels, colors) }
        }
        // One lazy item per lesson, in the order `lessonsOn` returns them.
        for (lesson in lessons) {
            item {
                with(ScheduleScreenLessonItem(selectedDay, lesson, now, repository, group, notes, todayKey)) { invoke() }
            }
        }
        // The check is done here so no empty item is added when no announcement is visible today.
        if (app != null && app.visibleAnnouncements(today.value).isNotEmpty()) {
            item { with(ScheduleScreenAnnouncementsItem(app, today)) { invoke() } }
        }
        // A null `app` counts as empty, so the individual section is skipped.
        if (!app?.individualGroups.isNullOrEmpty()) {
            item { with(ScheduleScreenIndividualItem(app)) { invoke() } }
        }
        item { with(ScheduleScreenTeacherSearchItem(repository, now)) { invoke() } }
        item { with(ScheduleScreenGroupSearchItem(repository, now)) { invoke() } }
        // The footer needs a non-null schedule for its update time, so it is left out until one is
        // loaded.
        if (schedule != null) {
            item { with(ScheduleScreenFooterItem(repository, schedule, app, settings, onOpenHistory, today)) { invoke() } }
        }
    }
}

/** Шапка: подпись сайта, номер потока и специальность, часы и ссылка на настройки. */
@Composable
internal fun Header(group: String, specialty: String, nowState: State<LocalDateTime>, onOpenSettings: () -> Unit) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val fonts = LocalFonts.current
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Column(Modifier.weight(1f)) {
            Text(labels.siteTitle, color = c.textFaint, fontSize = 12.sp)
            // The group name is shown as the large title. `specialty` gets its own line only when
            // it is not empty.
            Text(group, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = fonts.heading)
            if (specialty.isNotEmpty()) {
                Text(specialty, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 13.sp)
            }
        }
        Column(horizontalAlignment = Alignment.End) {
            // Reading `nowState.value` here recomposes the clock whenever `now` changes.
            Text(nowState.value.format(HHMM), color = c.text, fontSize = 18.sp, fontFamily = fonts.mono)
            Text(
                "⚙ настройки",
                modifier = Modifier
                    .padding(top = 6.dp)
                    .clickable(onClick = onOpenSettings),
                color = c.accent,
                fontSize = 13.sp,
            )
        }
    }
}

/**
 * Карточка «сейчас» на сегодня: идущая пара с отсчётом до конца и полосой прогресса, перерыв с
 * отсчётом до следующей, либо что пар больше нет и когда ближайшая.
 */
@Composable
internal fun HeroCard(schedule: ScheduleData?, selectedDay: DayKey, nowState: State<LocalDateTime>, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val fonts = LocalFonts.current
    // Read once, so the state, the timer and the progress bar all use the same instant within one
    // composition.
    val now = nowState.value
    // Null while no schedule is loaded. That gives the loading label and no lesson, timer or bar.
    val state = schedule?.let { NowCalculator.compute(it, now) }
    val shape = RoundedCornerShape(14.dp)
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.panel, shape)
            .border(1.dp, c.accentLine, shape)
            .padding(horizontal = 18.dp, vertical = 16.dp),
    ) {
        Text(state?.let { Texts.heroState(it, labels) } ?: "загрузка…", color = c.accent, fontSize = 12.5.sp)
        // A running lesson shows itself, a break shows the next lesson, and `Idle` shows its next
        // lesson if there is one. A null `Idle.next` leaves the subject lines out.
        val lesson = when (state) {
            is NowState.Ongoing -> state.lesson
            is NowState.Break -> state.next
            is NowState.Idle -> state.next?.lesson
            null -> null
        }
        if (lesson != null) {
            Text(
                lesson.subject,
                modifier = Modifier.padding(top = 6.dp),
                color = if (lesson.isGeneral) c.generalEd else c.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = fonts.heading,
                lineHeight = 25.sp,
            )
            // Empty parts are dropped before joining. For a lesson with no room the line becomes
            // the time range, then " · ", then the teacher.
            val sub = listOf("${lesson.start}–${lesson.end}", Rooms.label(lesson.room, labels), lesson.teacher)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            Text(sub, modifier = Modifier.padding(top = 4.dp), color = c.textDim, fontSize = 13.sp)
        }
        // `Idle` with no next lesson gives null, so no timer line is drawn.
        val timer = when (state) {
            is NowState.Ongoing -> "${labels.untilEnd} ${Texts.countdown(state.remaining(now))}"
            is NowState.Break -> "${labels.untilStart} ${Texts.countdown(state.untilStart(now))}"
            is NowState.Idle -> state.next?.let { "${labels.nextIs} ${Texts.dayWord(it.offsetDays, it.day)}, ${it.lesson.start}" }
            null -> null
        }
        timer?.let { Text(it, modifier = Modifier.padding(top = 10.dp), color = c.text, fontSize = 14.sp, fontFamily = fonts.mono) }
        if (state is NowState.Ongoing) {
            // A full-width track with an inner bar sized by `fillMaxWidth(progress)`, which
            // expects a fraction from 0 to 1. A progress of 0.25 fills a quarter of the track.
            Box(
                Modifier
                    .padding(top = 10.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .background(c.panel2, RoundedCornerShape(2.dp)),
            ) {
                Box(
                    Modifier
                        .fillMaxWidth(state.progress(now))
                        .height(4.dp)
                        .background(c.accent, RoundedCornerShape(2.dp)),
                )
            }
            // The next lesson of the day is shown under the bar only while a lesson is running.
            state.upcoming?.let {
                Text("${labels.nextIs} ${it.subject}, ${it.start}", modifier = Modifier.padding(top = 8.dp), color = c.textDim, fontSize = 12.5.sp)
            }
        }
    }
}

/** Вкладки дней недели; воскресенье — только когда оно выбрано. Сегодняшняя отмечена точкой. */
@Composable
internal fun DayTabs(selectedDay: DayKey, todayKey: DayKey, onDaySelected: (DayKey) -> Unit, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    Row(modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        // Sunday is left out unless it is the selected day, for example after a notification opens
        // it.
        for (day in DayKey.entries.filter { it != DayKey.SUN || it == selectedDay }) {
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                SiteButton(day.code, { onDaySelected(day) }, Modifier.fillMaxWidth(), selected = day == selectedDay, compact = true)
                // The bar under each tab is always laid out and is only coloured for today, so all
                // tabs keep the same height.
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .height(3.dp)
                        .fillMaxWidth(0.4f)
                        .background(if (day == todayKey) c.accent else Color.Transparent, RoundedCornerShape(2.dp)),
                )
            }
        }
    }
}

/**
 * Строка пары: номер, время, предмет (общеобразовательные — своим цветом), преподаватель и
 * аудитория, вторая подгруппа или части пары, соседи по аудитории и заметка. Идущая сейчас пара
 * сегодняшнего дня подсвечена.
 */
@Composable
internal fun LessonRow(
    lesson: Lesson,
    isToday: Boolean,
    nowState: State<LocalDateTime>,
    note: String,
    onNoteChange: (String) -> Unit,
) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val fonts = LocalFonts.current
    // These times can be null. A lesson without both is never treated as running.
    val start = lesson.startTime
    val end = lesson.endTime
    // The check is half-open. With a lesson from 08:30 to 10:00, the row is lit at 08:30 but no
    // longer at 10:00.
    val ongoing = isToday && start != null && end != null &&
        nowState.value.toLocalTime().let { !it.isBefore(start) && it.isBefore(end) }
    // Plain `remember`, so an open editor closes if the row leaves composition.
    var editing by remember { mutableStateOf(false) }
    // Keyed on `note`, so a change to the stored note replaces any draft being typed.
    var draft by remember(note) { mutableStateOf(note) }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(if (ongoing) c.accentDim else Color.Transparent, RoundedCornerShape(8.dp))
                .padding(vertical = 10.dp, horizontal = 4.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Text(lesson.period, modifier = Modifier.padding(end = 10.dp),
                color = if (ongoing) c.accent else c.textFaint, fontSize = 13.sp, fontFamily = fonts.mono)
            Text("${lesson.start}\n${lesson.end}", modifier = Modifier.padding(end = 12.dp),
                color = c.textDim, fontSize = 12.5.sp, fontFamily = fonts.mono, lineHeight = 17.sp)
            Column(Modifier.weight(1f)) {
                Text(lesson.subject, color = if (lesson.isGeneral) c.generalEd else c.text, fontSize = 14.sp, fontWeight = FontWeight(500))
                val subLine = listOf(lesson.teacher, Rooms.label(lesson.room, labels)).filter { it.isNotEmpty() }.joinToString(" · ")
                if (subLine.isNotEmpty()) Text(subLine, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 12.sp)
                if (lesson.hasSecondRow) {
                    // The second row falls back to the main subject when `subject2` is null. Its
                    // empty teacher or room is dropped.
                    val second = listOf(lesson.subject2 ?: lesson.subject, lesson.teacher2.orEmpty(), Rooms.label(lesson.room2, labels))
                        .filter { it.isNotEmpty() }.joinToString(" · ")
                    Text(second, modifier = Modifier.padding(top = 4.dp), color = c.textDim, fontSize = 12.sp)
                }
                for (part in lesson.parts) {
                    Text("${part.label} ${part.start}–${part.end}", modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 12.sp)
                }
                val nb = Texts.neighbors(lesson, labels)
                if (nb.isNotEmpty()) {
                    Text(nb, modifier = Modifier.padding(top = 4.dp), color = c.textFaint, fontSize = 11.5.sp, fontStyle = FontStyle.Italic, lineHeight = 16.sp)
                }
                when {
                    // Input longer than `Prefs.NOTE_MAX` is cut to that length. Only the keyboard
                    // action hands the draft to `onNoteChange` and closes the editor.
                    editing -> SiteInput(
                        value = draft,
                        onValueChange = { draft = it.take(Prefs.NOTE_MAX) },
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                        placeholder = labels.notePlaceholder,
                        onAction = { onNoteChange(draft); editing = false },
                        autoFocus = true,
                    )
                    // Tapping the note or the add label opens the same editor, starting from the
                    // current draft.
                    note.isNotEmpty() -> Text("📝 $note", modifier = Modifier.padding(top = 4.dp).clickable { editing = true },
                        color = c.accent, fontSize = 12.5.sp)
                    else -> Text(labels.noteAdd, modifier = Modifier.padding(top = 4.dp).clickable { editing = true },
                        color = c.textFaint, fontSize = 12.sp)
                }
            }
        }
        Divider()
    }
}

/** Недавние изменения расписания с давностью каждого. */
@Composable
internal fun ChangesPanel(changes: List<ScheduleChange>, nowState: State<LocalDateTime>, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val now = nowState.value
    Panel(modifier) {
        PanelTitle(labels.changes)
        for (change in changes) {
            Text(Texts.change(change), modifier = Modifier.padding(top = 6.dp), color = c.text, fontSize = 13.sp)
            // The age line appears only for changes with a known `detectedAt`.
            change.meta.detectedAt?.let {
                Text(Texts.relativeTime(it, now), color = c.textFaint, fontSize = 11.5.sp)
            }
        }
    }
}

/** Объявления, ещё не истёкшие на [today]; закреплённые первыми. */
@Composable
internal fun AnnouncementsPanel(app: AppInfo?, today: LocalDate, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val items = app?.visibleAnnouncements(today).orEmpty()
    // Returns before drawing the panel, so no empty announcements box appears.
    if (items.isEmpty()) return
    Panel(modifier) {
        PanelTitle(labels.announcements)
        items.forEachIndexed { i, a ->
            if (i > 0) Divider(Modifier.padding(top = 8.dp))
            // The pin, the date text and the time are joined with spaces, with empty parts
            // dropped. A pinned item with no time shows just the pin and the date.
            Text(
                listOf(if (a.isPinned) "📌" else "", a.whenDisplay, a.timeText).filter { it.isNotEmpty() }.joinToString(" "),
                modifier = Modifier.padding(top = 8.dp),
                color = c.accent, fontSize = 12.5.sp,
            )
            if (a.purpose.isNotEmpty()) Text(a.purpose, modifier = Modifier.padding(top = 2.dp), color = c.text, fontSize = 14.sp)
            val details = listOf(a.whoWith, a.where, a.forWhom).filter { it.isNotEmpty() }.joinToString(" · ")
            if (details.isNotEmpty()) Text(details, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 12.sp)
        }
    }
}

/** Индивидуальные занятия: преподаватель, состав, дни и аудитории. */
@Composable
internal fun IndividualPanel(app: AppInfo?, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val groups = app?.individualGroups.orEmpty()
    // Returns before drawing the panel when there is no app or no groups.
    if (groups.isEmpty()) return
    Panel(modifier) {
        PanelTitle(labels.individual)
        groups.forEachIndexed { i, g ->
            if (i > 0) Divider(Modifier.padding(top = 8.dp))
            Text(g.teacherName, modifier = Modifier.padding(top = 8.dp), color = c.text, fontSize = 14.sp, fontWeight = FontWeight(500))
            IndividualPanelCountText(c, labels, g)()
            for (l in g.lessons) {
                // A lesson whose day does not resolve falls back to its raw `dayCode`.
                val line = listOf("${l.day?.short ?: l.dayCode} ${l.startTime}", Rooms.label(l.room, labels))
                    .filter { it.isNotEmpty() }.joinToString(" · ")
                Text(line, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 12.sp)
            }
            for (s in g.students) {
                // The note follows the name after a dash only when it is not empty.
                Text(listOf(s.fullName, s.note).filter { it.isNotEmpty() }.joinToString(" — "), color = c.textFaint, fontSize = 11.5.sp)
            }
        }
    }
}

/** Поиск преподавателя: где он сейчас или где будет позже сегодня. */
@Composable
internal fun TeacherSearch(repo: Repository, nowState: State<LocalDateTime>, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    // Null until `loadIndexes` has filled it, which the loading text below relies on.
    val teachers by repo.teachers.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    // The indexes are fetched only once someone searches.
    LaunchedEffect(query.isNotBlank()) { if (query.isNotBlank()) repo.loadIndexes() }
    Panel(modifier) {
        TeacherSearchTitle(labels)
        SiteInput(query, { query = it }, Modifier.fillMaxWidth().padding(top = 4.dp), placeholder = "фамилия")
        // Copied into a local so the null check smart-casts the delegated state value.
        val index = teachers
        if (query.isNotBlank()) {
            if (index == null) {
                Text("загрузка…", modifier = Modifier.padding(top = 8.dp), color = c.textDim, fontSize = 12.5.sp)
            } else {
                // Matching runs over the index keys, which are teacher names. Each match then
                // looks up its entries to find where that teacher is.
                val names = IndexSearch.matchTeachers(index.keys, query)
                if (names.isEmpty()) Text(labels.noTeacherFound, modifier = Modifier.padding(top = 8.dp), color = c.textDim, fontSize = 12.5.sp)
                for (name in names) {
                    SearchResult(name, whereText(IndexSearch.whereNow(index[name].orEmpty(), nowState.value), labels) { it.group })
                }
            }
        }
    }
}

/** Поиск потока: где он сейчас или где будет позже сегодня. */
@Composable
internal fun GroupSearch(repo: Repository, nowState: State<LocalDateTime>, modifier: Modifier = Modifier) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val groups by repo.groups.collectAsState()
    var query by rememberSaveable { mutableStateOf("") }
    // The key is a Boolean, so the load runs again only when the query switches between blank and
    // non-blank, not on every keystroke.
    LaunchedEffect(query.isNotBlank()) { if (query.isNotBlank()) repo.loadIndexes() }
    Panel(modifier) {
        GroupSearchTitle(labels)()
        SiteInput(query, { query = it }, Modifier.fillMaxWidth().padding(top = 4.dp), placeholder = "номер потока")
        val index = groups
        if (query.isNotBlank()) {
            if (index == null) {
                Text("загрузка…", modifier = Modifier.padding(top = 8.dp), color = c.textDim, fontSize = 12.5.sp)
            } else {
                // Matches groups from the index. Each result carries its number, label and
                // entries.
                val found = IndexSearch.matchGroups(index, query)
                if (found.isEmpty()) Text(labels.noGroupFound, modifier = Modifier.padding(top = 8.dp), color = c.textDim, fontSize = 12.5.sp)
                for (g in found) {
                    // A group with an empty label shows only its number.
                    val title = listOf(g.number, g.label).filter { it.isNotEmpty() }.joinToString(" · ")
                    // A group's result names the teacher, while a teacher's result names the
                    // group.
                    SearchResult(title, whereText(IndexSearch.whereNow(g.entries, nowState.value), labels) { it.teacher })
                }
            }
        }
    }
}

@Composable
private fun SearchResult(title: String, where: String) {
    val c = LocalAppColors.current
    Text(title, modifier = Modifier.padding(top = 10.dp), color = c.text, fontSize = 14.sp, fontWeight = FontWeight(500))
    Text(where, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 12.5.sp)
}

/**
 * «сейчас: каб. 204 · Физика · 2624», «сейчас пары нет · ближайшая в 11:30 · …» или «на сегодня
 * пар больше нет»; [who] — с кем пара (поток у преподавателя, преподаватель у потока).
 */
private fun whereText(where: WhereNow, labels: Labels, who: (IndexEntry) -> String): String =
    when (where) {
        is WhereNow.Now -> listOf(Rooms.label(where.entry.room, labels), where.entry.subject, who(where.entry))
            .filter { it.isNotEmpty() }.joinToString(" · ", prefix = "${labels.nowAt} ")
        is WhereNow.LaterToday -> listOf(Rooms.label(where.entry.room, labels), where.entry.subject, who(where.entry))
            .filter { it.isNotEmpty() }.joinToString(" · ", prefix = "${labels.noLessonNow} ${where.entry.start} · ")
        // `NothingToday` carries no entry, so only the label is returned. In the other branches,
        // empty parts are dropped before the prefix is added.
        WhereNow.NothingToday -> labels.nothingLeftToday
    }

/** Подвал: время обновления, ссылка на историю и оформление дня. */
@Composable
internal fun Footer(
    repo: Repository,
    schedule: ScheduleData,
    app: AppInfo?,
    settings: UserSettings,
    today: LocalDate,
    onOpenHistory: () -> Unit,
) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    Column(Modifier.fillMaxWidth().padding(top = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // The update time line is hidden when the schedule has no `updatedAt`.
        schedule.updatedAt?.let {
            Text("${labels.updatedAt} ${it.format(HHMM)}", color = c.textFaint, fontSize = 12.sp)
        }
        // The link text is looked up by key in `labels`. Tapping it calls `onOpenHistory`.
        Text(
            labels["history_link"],
            modifier = Modifier.padding(top = 8.dp).clickable(onClick = onOpenHistory),
            color = c.accent,
            fontSize = 13.sp,
        )
        // The day's style is resolved from today's date and the user's `plainStyle` setting. It is
        // hidden when the app, its styles or the result is null.
        app?.styles?.resolve(today, settings.plainStyle)?.let {
            Text("${it.emoji} ${it.name}", modifier = Modifier.padding(top = 8.dp), color = c.textFaint, fontSize = 12.sp)
        }
    }
}

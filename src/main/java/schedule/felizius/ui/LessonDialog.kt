/*
 * Shows a modal dialog describing the lesson that matters at the current moment, built from the
 * schedule data and the clock. The composable computes one NowState from the data and the time. It
 * maps that state three ways: the lesson to describe, a status line, and a countdown or start-time
 * text. When a lesson is found, DetailRow entries and a neighbouring-lessons line follow the
 * title. The close button and the dialog's own dismiss request both call onDismiss.
 */
package schedule.felizius.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import java.time.LocalDateTime
import java.util.Locale
import schedule.felizius.core.logic.NowCalculator
import schedule.felizius.core.logic.NowState
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.text.Texts
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts
import schedule.felizius.ui.theme.LocalLabels

/**
 * «Подробно о паре»: details of the current lesson (or the next one during a break or off-hours) —
 * time, period, room, teacher, parts, a countdown and the neighbouring lessons.
 */
@Composable
fun LessonDetailsDialog(
    data: ScheduleData?,
    nowState: State<LocalDateTime>,
    onDismiss: () -> Unit,
) {
    val c = LocalAppColors.current
    val labels = LocalLabels.current
    val fonts = LocalFonts.current
    // Reading nowState.value during composition subscribes this composable to the clock, so each
    // new time value recomposes the dialog and refreshes the state and countdown.
    val now = nowState.value
    val shape = RoundedCornerShape(14.dp)

    Dialog(onDismissRequest = onDismiss) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(c.panel, shape)
                .border(1.dp, c.border, shape)
                .padding(horizontal = 20.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // Null data gives a null state, which each of the three when expressions below maps to
            // its null branch.
            val state = data?.let { NowCalculator.compute(it, now) }
            // During a break the next lesson is described, and when idle the lesson comes from the
            // optional next entry. So current is null only when data is missing or Idle has no
            // next lesson, and the title then falls back to labels.noLessonsWeek.
            val current = when (state) {
                is NowState.Ongoing -> state.lesson
                is NowState.Break -> state.next
                is NowState.Idle -> state.next?.lesson
                null -> null
            }
            // Break builds its label directly from labels, while Ongoing and Idle go through
            // Texts.heroState.
            val stateText = when (state) {
                is NowState.Ongoing -> Texts.heroState(state, labels)
                is NowState.Break -> "${labels.breakTime} · ${labels.nextIs}"
                is NowState.Idle -> Texts.heroState(state, labels)
                null -> "загрузка…"
            }
            // Ongoing counts down to the lesson end and Break counts down to its start, both
            // measured from now. Idle shows the day word and start time of the next lesson
            // instead, or null when there is none.
            val timerText = when (state) {
                is NowState.Ongoing -> "${labels.untilEnd} ${Texts.countdown(state.remaining(now))}"
                is NowState.Break -> "${labels.untilStart} ${Texts.countdown(state.untilStart(now))}"
                is NowState.Idle ->
                    state.next?.let { "${Texts.dayWord(it.offsetDays, it.day)}, ${it.lesson.start}" }
                null -> null
            }

            // state label · accent
            Text(stateText, color = c.accent, fontSize = 12.5.sp)
            // subject title, generalEd colour for general lessons
            Text(
                current?.subject ?: labels.noLessonsWeek,
                modifier = Modifier.padding(top = 6.dp),
                color = if (current?.isGeneral == true) c.generalEd else c.text,
                fontSize = 20.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = fonts.heading,
                lineHeight = 25.sp,
            )

            if (current != null) {
                // key/value detail list
                Column(
                    modifier = Modifier.padding(top = 14.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    DetailRow("Когда", "${current.start} – ${current.end}")
                    DetailRow("Пара", "№${current.period}")
                    // A location row appears only when room is non-empty, so a remote lesson with
                    // an empty room shows no location row. Otherwise the room label is capitalised
                    // with Locale.ROOT, which keeps the result independent of the device locale.
                    if (current.room.isNotEmpty()) {
                        if (current.isRemote) DetailRow("Где", labels.remote)
                        else DetailRow(
                            labels.room.replaceFirstChar { it.uppercase(Locale.ROOT) },
                            current.room,
                        )
                    }
                    if (current.teacher.isNotEmpty()) DetailRow("Преподаватель", current.teacher)
                    if (current.hasSecondRow) {
                        // When subject2 is null, the second subgroup row repeats the main subject.
                        DetailRow("Вторая подгруппа", current.subject2 ?: current.subject)
                    }
                    // Each part becomes its own row in list order, after the fixed rows and before
                    // the countdown row.
                    current.parts.forEach { p -> DetailRow(p.label, "${p.start} – ${p.end}") }
                    // Inside this block timerText is never null, because current is non-null only
                    // for Ongoing, Break, or Idle with a next lesson, and each of those yields a
                    // text.
                    timerText?.let { DetailRow("Осталось", it) }
                }
                // neighbouring lessons in italics, shown only when the text is non-empty
                val nb = Texts.neighbors(current, labels)
                if (nb.isNotEmpty()) {
                    Text(
                        nb,
                        modifier = Modifier.padding(top = 10.dp),
                        color = c.textFaint,
                        fontSize = 11.5.sp,
                        fontStyle = FontStyle.Italic,
                        lineHeight = 16.sp,
                    )
                }
            }

            SiteButton("Закрыть", onDismiss, modifier = Modifier.fillMaxWidth().padding(top = 18.dp))
        }
    }
}

// One detail row: faint label on the left, value taking the remaining width.
@Composable
private fun DetailRow(label: String, value: String) {
    val c = LocalAppColors.current
    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Text(label, modifier = Modifier.padding(end = 10.dp), color = c.textFaint, fontSize = 12.5.sp)
        // weight(1f) gives the value all width left after the label, so long values wrap inside
        // the row while the label keeps its natural width.
        Text(value, modifier = Modifier.weight(1f), color = c.text, fontSize = 13.sp, fontWeight = FontWeight.Medium)
    }
}

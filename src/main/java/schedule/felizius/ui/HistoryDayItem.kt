/*
 * Draws one day of a history month as a panel inside a lazy list item. The title joins the day of
 * month with the month's name. Below it, the lessons the month returns for this day appear one row
 * per lesson, and a day with no lessons shows the empty-day label instead. Each row holds the
 * period, stacked start and end times, and a flexible column with the subject and a room and
 * teacher line.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import schedule.felizius.core.logic.GeneralEd
import schedule.felizius.core.logic.Rooms
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.core.style.Labels
import schedule.felizius.ui.theme.AppColors
import schedule.felizius.ui.theme.AppFonts

/** Панель одного дня истории: для каждой пары период, начало/конец, предмет, аудитория и преподаватель. */
internal class HistoryDayItem(
  private val day: LocalDate,
  private val month: HistoryMonth,
  private val labels: Labels,
  private val colors: AppColors,
  private val fonts: AppFonts,
) {
  @Composable
  operator fun invoke(scope: LazyItemScope) {
    Panel(modifier = Modifier.padding(top = 18.dp)) {
      PanelTitle("${day.dayOfMonth} ${month.monthName}")
      val lessons = month.lessonsOn(day)
      // With no lessons the loop below runs zero times, so the empty-day label is the panel's only
      // content.
      if (lessons.isEmpty()) {
        Text(
          text = labels.emptyDay,
          modifier = Modifier.padding(top = 8.dp),
          color = colors.textDim,
          fontSize = 13.sp,
        )
      }
      for ((index, lesson) in lessons.withIndex()) {
        // Dividers go only between rows. With three lessons, indexes 1 and 2 each add one, giving
        // two dividers.
        if (index > 0) Divider()
        Row(
          modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
          horizontalArrangement = Arrangement.Start,
          verticalAlignment = Alignment.Top,
        ) {
          Text(
            text = lesson.period,
            modifier = Modifier.padding(end = 10.dp),
            color = colors.textFaint,
            fontSize = 13.sp,
            fontFamily = fonts.mono,
          )
          // Start and end share one text split by a newline, so the two times stack vertically in
          // the mono font.
          Text(
            text = "${lesson.start}\n${lesson.end}",
            modifier = Modifier.padding(end = 12.dp),
            color = colors.textDim,
            fontSize = 12.5f.sp,
            fontFamily = fonts.mono,
            lineHeight = 17.sp,
          )
          // Weight 1 gives this column all the width left after the period and times, so long
          // subjects wrap here instead of widening the row.
          Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
          ) {
            // Subjects for which GeneralEd.isGeneral returns true get the general-education
            // colour, and all others get the normal text colour.
            Text(
              text = lesson.subject,
              color =
                if (GeneralEd.isGeneral(lesson.subject)) colors.generalEd else colors.text,
              fontSize = 14.sp,
              fontWeight = FontWeight(500),
            )
            // Empty parts are dropped before joining, so nothing leaves a stray separator. Room
            // label "A" and teacher "" give "A", and both present give "A · T".
            val subLine =
              listOf(Rooms.label(lesson.room, labels), lesson.teacher)
                .filter { it.isNotEmpty() }.joinToString(" · ")
            // When both the room label and the teacher are empty, the second line is left out
            // entirely.
            if (subLine.isNotEmpty()) {
              Text(
                text = subLine,
                modifier = Modifier.padding(top = 2.dp),
                color = colors.textDim,
                fontSize = 12.sp,
              )
            }
          }
        }
      }
    }
  }
}

package schedule.felizius.core.logic

import java.time.LocalDateTime

import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.Lesson

/** The next lesson from "now": which day it is in, how many days ahead, and its start moment. */
data class Upcoming(val day: DayKey, val offsetDays: Int, val lesson: Lesson, val startsAt: LocalDateTime)

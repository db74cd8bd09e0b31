/*
 * Describes one labelled time slice within a lesson, with an optional subgroup flag and times
 * parsed on each read.
 */
package schedule.felizius.core.model

import java.time.LocalTime

data class LessonPart(
    val label: String,
    val start: String,
    val end: String,
    val subgroupFlag: Int? = null,
) {
    val startTime: LocalTime? get() = TimeParse.hhmm(start)
    val endTime: LocalTime? get() = TimeParse.hhmm(end)
}

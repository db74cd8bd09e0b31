/*
 * Keeps the day code and start time as raw strings and parses them again on every read.
 */
package schedule.felizius.core.model

import java.time.LocalTime

data class IndividualLesson(
    val dayCode: String,
    val startTime: String,
    val room: String,
) {
    val day: DayKey? get() = DayKey.fromCode(dayCode)
    val time: LocalTime? get() = TimeParse.hhmm(startTime)
}

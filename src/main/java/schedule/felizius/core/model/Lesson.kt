/*
 * Describes one timetable period that is either split into parts or carries an optional second
 * subject, teacher and room row, along with other groups in the same room. Times and
 * classification are computed on every read from the stored strings and optional flags.
 */
package schedule.felizius.core.model

import java.time.LocalTime

import schedule.felizius.core.logic.GeneralEd
import schedule.felizius.core.logic.Rooms

data class Lesson(
    val period: String,
    val start: String,
    val end: String,
    val subject: String,
    val teacher: String = "",
    val room: String = "",
    val subject2: String? = null,
    val teacher2: String? = null,
    val room2: String? = null,
    val parts: List<LessonPart> = emptyList(),
    val alsoInRoom: List<Neighbor> = emptyList(),
    val generalFlag: Boolean? = null,
    val subgroupFlag: Int? = null,
) {
    val startTime: LocalTime? get() = TimeParse.hhmm(start)
    val endTime: LocalTime? get() = TimeParse.hhmm(end)

    /** Numeric period; non-numeric periods (e.g. "A") map to 99. */
    val periodNumber: Int get() = period.toIntOrNull() ?: 99

    /**
     * A non-null generalFlag always wins, and the subject name decides only when the flag is null.
     */
    val isGeneral: Boolean get() = generalFlag ?: GeneralEd.isGeneral(subject)
    /**
     * Only the main room counts, so room2 never affects this.
     */
    val isRemote: Boolean get() = Rooms.isRemote(room)

    /**
     * Parts take precedence, so any parts make this false even with subject2 set; with no parts,
     * room2 alone makes it true.
     */
    val hasSecondRow: Boolean
        get() = parts.isEmpty() && (subject2 != null || teacher2 != null || room2 != null)
}

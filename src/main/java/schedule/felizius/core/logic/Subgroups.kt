package schedule.felizius.core.logic

import java.time.LocalTime

import schedule.felizius.core.model.Lesson
import schedule.felizius.core.model.LessonPart

/**
 * Turns a loaded [Lesson] into concrete [Slot]s, one per subgroup segment.
 */
object Subgroups {

    /** A label that is nothing but a subgroup marker: «1 гр.», «(1-я подгруппа)», «2ГР». */
    private val WHOLE_MARKER =
        Regex("""^\(?\s*(\d)\s*-?\s*(?:Я\s*)?(?:ПОД)?ГР?(?:УППА)?\.?\s*\)?$""")

    /** A subgroup marker at the end of a longer text. */
    private val EMBEDDED_MARKER =
        Regex("""(?:^|[\s(.])(\d)\s*-?\s*(?:Я\s*)?(?:ПОД)?ГР?(?:УППА)?\.?\s*\)?\s*$""")

    /** The subgroup number a marker label names, or null if it is not a marker. */
    fun markerNumber(label: String?): Int? {
        val u = label?.trim()?.uppercase() ?: return null
        if (u.isEmpty()) return null
        return WHOLE_MARKER.matchEntire(u)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Subgroup number of a subject that is a marker itself or ends with one («… 1гр», «… 2-я подгруппа»),
     * or null.
     */
    fun embeddedNumber(subject: String?): Int? {
        val u = subject?.trim()?.uppercase() ?: return null
        if (u.isEmpty()) return null
        markerNumber(u)?.let { return it }
        return EMBEDDED_MARKER.find(u)?.groupValues?.get(1)?.toIntOrNull()
    }

    /**
     * Slots of a lesson: one per part if it has parts, otherwise one slot, or two when a second
     * subject / teacher / room describes another subgroup (numbered 1 and 2 unless their names say otherwise).
     */
    fun slots(lesson: Lesson): List<Slot> {
        val start = lesson.startTime ?: return emptyList()
        if (lesson.parts.isNotEmpty()) {
            return lesson.parts.map { part: LessonPart ->
                Slot(
                    lesson.subject,
                    part.startTime ?: start,
                    part.subgroupFlag ?: markerNumber(part.label),
                    lesson.isGeneral,
                    lesson.isRemote,
                )
            }
        }
        // An explicit subgroupFlag wins over subject2, teacher2 and room2 and always yields
        // exactly one slot.
        lesson.subgroupFlag?.let {
            return listOf(Slot(lesson.subject, start, it, lesson.isGeneral, lesson.isRemote))
        }
        val marker = markerNumber(lesson.subject2)
        // A subject2 that is only a marker ("2 гр.") labels this single lesson and does not
        // describe a second subgroup.
        val unmarkedSecond = lesson.subject2 != null && marker == null
        val secondWithoutSubject = lesson.subject2 == null && (lesson.teacher2 != null || lesson.room2 != null)
        if (!unmarkedSecond && !secondWithoutSubject) {
            // The subgroup comes from subject2's marker, else from the end of subject, else null
            // (everyone).
            return listOf(
                Slot(lesson.subject, start, marker ?: embeddedNumber(lesson.subject), lesson.isGeneral, lesson.isRemote)
            )
        }
        // A second subgroup given only by teacher2 or room2 repeats the first subject.
        val subject2 = lesson.subject2 ?: lesson.subject
        // The second slot is remote by room2 when room2 is set; otherwise it inherits the lesson's
        // flag.
        val remote2 = if (lesson.room2 != null) Rooms.isRemote(lesson.room2) else lesson.isRemote
        // For example, "Физика" with subject2 "Химия" gives subgroups 1 and 2; "Физика 2гр" with
        // "Химия", or with only teacher2, gives 2 and 1.
        val first = embeddedNumber(lesson.subject) ?: 1
        return listOf(
            Slot(lesson.subject, start, first, lesson.isGeneral, lesson.isRemote),
            Slot(subject2, start, embeddedNumber(lesson.subject2) ?: if (first == 2) 1 else 2, GeneralEd.isGeneral(subject2), remote2),
        )
    }

    /** One subgroup segment of a lesson; a null [subgroup] applies to everyone. */
    data class Slot(
        val subject: String,
        val start: LocalTime,
        val subgroup: Int?,
        val isGeneral: Boolean,
        val isRemote: Boolean = false,
    ) {
        /** True unless both this slot and [mySubgroup] name a subgroup and they differ. */
        fun isFor(mySubgroup: Int?): Boolean =
            mySubgroup == null || subgroup == null || subgroup == mySubgroup
    }
}

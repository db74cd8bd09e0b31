/*
 * Maps each schedule day code to its ISO DayOfWeek and its Russian short, full and accusative
 * names, with lookups in both directions.
 */
package schedule.felizius.core.model

import java.time.DayOfWeek

/** Дни недели школьного расписания: коды и соответствие ISO [DayOfWeek]. */
enum class DayKey(
    val code: String,
    /** Короткая форма. */
    val short: String,
    /** Полная форма. */
    val full: String,
    /** Винительный падеж. */
    val fullAccusative: String,
    val dayOfWeek: DayOfWeek,
) {
    MON("ПН", "пн", "понедельник", "понедельник", DayOfWeek.MONDAY),
    TUE("ВТ", "вт", "вторник",     "вторник",     DayOfWeek.TUESDAY),
    WED("СР", "ср", "среда",       "среду",       DayOfWeek.WEDNESDAY),
    THU("ЧТ", "чт", "четверг",     "четверг",     DayOfWeek.THURSDAY),
    FRI("ПТ", "пт", "пятница",     "пятницу",     DayOfWeek.FRIDAY),
    SAT("СБ", "сб", "суббота",     "субботу",     DayOfWeek.SATURDAY),
    SUN("ВС", "вс", "воскресенье", "воскресенье", DayOfWeek.SUNDAY);

    companion object {
        /**
         * Trims and uppercases before matching, so " вт " yields TUE; null or an unknown code
         * gives null rather than throwing.
         */
        fun fromCode(code: String?): DayKey? =
            code?.trim()?.uppercase()?.let { c -> entries.firstOrNull { it.code == c } }

        /**
         * All seven DayOfWeek values have an entry, so first always finds a match.
         */
        fun of(dow: DayOfWeek): DayKey = entries.first { it.dayOfWeek == dow }
    }
}

package schedule.felizius.core.model

import java.time.LocalTime

/**
 * Одна строка расписания; все поля — строки.
 */
data class IndexEntry(
    val dayCode: String,
    val period: String,
    val start: String,      // "HH:MM"
    val end: String,        // "HH:MM"
    val room: String,
    val subject: String,
    val group: String = "",
    val teacher: String = "",
    /** Что породило строку: "individual" — индивидуальная. */
    val source: String = "",
    /** Номер группы-источника для строки. */
    val fromGroup: String = "",
) {
    /**
     * Exact, case-sensitive match.
     */
    val isFromIndividual: Boolean get() = source == "individual"

    /**
     * Null when dayCode matches no DayKey code after trimming and uppercasing.
     */
    val day: DayKey? get() = DayKey.fromCode(dayCode)

    /**
     * Parsed anew on each access, not cached.
     */
    val startTime: LocalTime? get() = TimeParse.hhmm(start)

    val endTime: LocalTime? get() = TimeParse.hhmm(end)
}

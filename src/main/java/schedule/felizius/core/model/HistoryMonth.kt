package schedule.felizius.core.model

import java.time.LocalDate

/**
 * Месяц истории уроков. [days] — уроки по датам.
 */
data class HistoryMonth(
    val year: Int,
    val month: Int,                   // 1..12
    val monthName: String,
    val today: LocalDate?,
    val totalLessons: Int,
    val days: Map<LocalDate, List<HistoryLesson>>,
) {
    /**
     * True when any date key exists, even one with an empty lesson list.
     */
    val hasAny: Boolean get() = days.isNotEmpty()

    /** Год/месяц предыдущего месяца. */
    val previous: Pair<Int, Int> get() =
        if (month == 1) year - 1 to 12 else year to month - 1

    /** Год/месяц следующего месяца. */
    val next: Pair<Int, Int> get() =
        if (month == 12) year + 1 to 1 else year to month + 1

    /** Уроки дня; пустой список, если за день записей нет. */
    fun lessonsOn(date: LocalDate): List<HistoryLesson> = days[date].orEmpty()

    /** Сетка календаря: недели по 7 дней, null — дни вне месяца. */
    fun grid(): List<List<LocalDate?>> = grid(year, month)

    companion object {
        val WEEKDAYS: List<String> = listOf("пн", "вт", "ср", "чт", "пт", "сб", "вс")

        /** Сетка месяца независимо от HistoryMonth. */
        fun grid(year: Int, month: Int): List<List<LocalDate?>> {
            // LocalDate.of throws when month is outside 1..12.
            val first = LocalDate.of(year, month, 1)
            val cells = mutableListOf<LocalDate?>()
            // Monday-first grid: dayOfWeek.value is 1 for Monday, so a month starting on Wednesday
            // gets two leading nulls.
            repeat(first.dayOfWeek.value - 1) { cells.add(null) }
            for (day in 1..first.lengthOfMonth()) {
                cells.add(first.withDayOfMonth(day))
            }
            // Pads the last week with nulls so chunked(7) yields only full weeks.
            while (cells.size % 7 != 0) cells.add(null)
            return cells.chunked(7)
        }

        /** Пустой месяц без уроков. */
        fun empty(year: Int, month: Int): HistoryMonth = HistoryMonth(
            year = year,
            month = month,
            monthName = "",
            today = null,
            totalLessons = 0,
            days = emptyMap(),
        )
    }
}

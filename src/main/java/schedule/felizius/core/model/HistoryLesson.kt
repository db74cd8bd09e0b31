package schedule.felizius.core.model

/** Один прошедший урок за день. Номер — строкой. */
data class HistoryLesson(
    val period: String,
    val start: String,
    val end: String,
    val subject: String,
    val teacher: String,
    val room: String,
) {
    /** Числовой номер урока; нечисловые номера дают 99. */
    val periodNumber: Int get() = period.toIntOrNull() ?: 99
}

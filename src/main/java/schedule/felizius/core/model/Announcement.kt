package schedule.felizius.core.model

import java.time.LocalDate
import java.time.format.DateTimeFormatter

/**
 * Объявление. date имеет приоритет над weekday — если date задан,
 * whenDisplay возвращает его как "dd.MM.yyyy", иначе полное название дня недели
 * с заглавной буквы.
 */
data class Announcement(
    val id: Long,
    val weekday: DayKey?,
    val date: LocalDate?,
    val timeText: String,
    val whoWith: String,
    val where: String,
    val purpose: String,
    val forWhom: String,
    val expiresAt: LocalDate?,
    val isPinned: Boolean,
) {
    /**
     * Still live on the expiresAt day itself; it expires only once today is later. A null
     * expiresAt never expires.
     */
    fun isExpired(today: LocalDate): Boolean =
        expiresAt != null && expiresAt < today

    val whenDisplay: String
        get() = when {
            date != null -> date.format(DateTimeFormatter.ofPattern("dd.MM.yyyy"))
            // Only the first character of full is uppercased; the rest stays as given.
            weekday != null -> weekday.full.replaceFirstChar { it.uppercase() }
            else -> ""
        }
}

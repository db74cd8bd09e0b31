package schedule.felizius.core.logic

/**
 * Одно правило будильника: звенит за [leadMinutes] минут до первой пары.
 * Несколько правил создают несколько будильников.
 */
data class AlarmRule(
    val id: Int,
    val leadMinutes: Int = 60,
    val enabled: Boolean = true,
) {
    /** Время до пары, всегда в пределах 0..1439. */
    val effectiveLead: Int get() = leadMinutes.coerceIn(0, 24 * 60 - 1)
}

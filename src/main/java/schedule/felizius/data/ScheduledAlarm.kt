package schedule.felizius.data

/**
 * Prefs stores these fields under the JSON keys at, text and class_at.
 */
data class ScheduledAlarm(
    val at: Long,
    // текст будильника
    val text: String,
    // начало пары; 0 — не задано
    val classAt: Long = 0,
)

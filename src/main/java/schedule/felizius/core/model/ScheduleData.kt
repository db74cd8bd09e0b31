package schedule.felizius.core.model

import java.time.LocalDateTime

data class ScheduleData(
    val group: String,
    val updatedAtRaw: String,
    val days: Map<DayKey, List<Lesson>>,
    val recentChanges: List<ScheduleChange>,
) {
    /** Локальное время колледжа, либо null, если строку не удалось разобрать. */
    val updatedAt: LocalDateTime? get() = TimeParse.localDateTime(updatedAtRaw)

    /**
     * A day absent from the map gives an empty list, never null.
     */
    fun lessonsOn(day: DayKey): List<Lesson> = days[day].orEmpty()
}

/*
 * Stores a change's id with raw day and time strings; the typed views are recomputed on every
 * read.
 */
package schedule.felizius.core.model

import java.time.LocalDateTime

data class ChangeMeta(
    val id: String,
    val dayCode: String,
    val detectedAtRaw: String,
) {
    val day: DayKey? get() = DayKey.fromCode(dayCode)
    val detectedAt: LocalDateTime? get() = TimeParse.localDateTime(detectedAtRaw)
}

package schedule.felizius.core.model

import java.time.LocalDateTime
import java.time.LocalTime
import java.time.OffsetDateTime

object TimeParse {
    private val HHMM = Regex("^(\\d{1,2}):(\\d{2})$")

    /** "17:15" -> LocalTime, либо null, если не похоже на время. */
    fun hhmm(s: String?): LocalTime? {
        // Null, blank, or anything other than H:MM or HH:MM gives null.
        val m = HHMM.matchEntire(s?.trim() ?: return null) ?: return null
        // The regex admits "24:60". LocalTime.of throws for it, and that becomes null.
        return runCatching { LocalTime.of(m.groupValues[1].toInt(), m.groupValues[2].toInt()) }.getOrNull()
    }

    /** Локальное время колледжа. Принимает ISO-время как без зоны, так и со смещением. */
    fun localDateTime(s: String?): LocalDateTime? {
        val clean = s?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        // The offset form is tried only when plain local parsing fails.
        return runCatching { LocalDateTime.parse(clean) }.recoverCatching {
            OffsetDateTime.parse(clean).atZoneSameInstant(COLLEGE_ZONE).toLocalDateTime()
        }.getOrNull()
    }
}

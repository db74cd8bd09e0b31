/*
 * Carries access flags and an optional paid-until date as one value.
 */
package schedule.felizius.core.model

import java.time.LocalDate

data class AccessInfo(
    val accessible: Boolean,
    val freeAccess: Boolean,
    val paidUntil: LocalDate?,
)

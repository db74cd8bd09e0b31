package schedule.felizius.core.logic

import java.time.LocalTime

/** Первая учебная пара заданного дня (с учётом подгруппы и индивидуальных групп). */
data class FirstClass(
    val start: LocalTime,
    val subject: String,
    val fromIndividual: Boolean,
)

package schedule.felizius.core.logic

import java.time.ZonedDateTime
import schedule.felizius.core.model.DayKey

/** Подъём по правилу [rule]: звонок в [ringAt] к паре [firstClass], начинающейся в [classStart]. */
data class AlarmPlan(
    val rule: AlarmRule,
    val ringAt: ZonedDateTime,
    val classStart: ZonedDateTime,
    val day: DayKey,
    val firstClass: FirstClass,
)

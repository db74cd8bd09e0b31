package schedule.felizius.core.logic

import java.time.LocalDateTime
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.ScheduleData

/**
 * Чистая функция времени.
 */
object NowCalculator {

    /** Определяет состояние на текущий момент по расписанию на сегодня. */
    fun compute(schedule: ScheduleData, now: LocalDateTime): NowState {
        val today = now.toLocalDate()
        val lessons = schedule.lessonsOn(DayKey.of(today.dayOfWeek))

        // Начало завтрашнего дня
        val nextDayStart = today.plusDays(1).atStartOfDay()

        // Пара прямо сейчас
        lessons.firstOrNull { l ->
            val s = l.startTime; val f = l.endTime
            s != null && f != null &&
                !now.isBefore(today.atTime(s)) && now.isBefore(today.atTime(f))
        }?.let { current ->
            val starts = today.atTime(current.startTime!!)
            val ends = today.atTime(current.endTime!!)
            val upcoming = lessons.firstOrNull { l -> l.startTime?.let { today.atTime(it).isAfter(now) } == true }
            val upcomingStart = upcoming?.startTime?.let { today.atTime(it) }
            // Takes the earlier of the current end and the next start. For example, an end of
            // 10:30 and a next start of 10:20 gives 10:20. The list always holds ends, so min
            // never sees an empty list.
            val change = listOfNotNull(ends, upcomingStart).min()
            return NowState.Ongoing(current, starts, ends, upcoming, change)
        }

        // Перерыв между парами, ждём следующей
        lessons.firstOrNull { l -> l.startTime?.let { today.atTime(it).isAfter(now) } == true }?.let { next ->
            val starts = today.atTime(next.startTime!!)
            return NowState.Break(next, starts, nextChangeAt = starts)
        }

        // Сегодня пар больше нет
        val hadLessonsToday = lessons.isNotEmpty()
        val nextUpcoming = findNextAcross(schedule, now)
        // With nothing left today, the state is rechecked at midnight.
        return NowState.Idle(hadLessonsToday, nextUpcoming, nextChangeAt = nextDayStart)
    }

    /** Ближайшая пара, начинающаяся после [now], с учётом следующих дней. */
    fun findNextAcross(schedule: ScheduleData, now: LocalDateTime): Upcoming? {
        val today = now.toLocalDate()
        // Ищем на неделю вперёд, включая сегодня
        for (offset in 0..7) {
            val date = today.plusDays(offset.toLong())
            val day = DayKey.of(date.dayOfWeek)
            for (lesson in schedule.lessonsOn(day)) {
                val start = lesson.startTime ?: continue
                val moment = date.atTime(start)
                // Returns the first match in lessonsOn order, so it is the earliest lesson only if
                // that list is sorted by start.
                if (offset == 0 && !moment.isAfter(now)) continue // уже было или идёт, пропускаем
                return Upcoming(day, offset, lesson, moment)
            }
        }
        return null
    }
}

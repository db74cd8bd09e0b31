/*
 * Holds the possible states of the current moment: a lesson running, a break before the next
 * lesson today, or nothing left today. Each state carries nextChangeAt, the moment it should be
 * recomputed. Helpers take now as an argument instead of storing it.
 */
package schedule.felizius.core.logic

import java.time.Duration
import java.time.LocalDateTime
import schedule.felizius.core.model.Lesson

sealed interface NowState {
    /** Момент следующей смены состояния */
    val nextChangeAt: LocalDateTime

    /**Пара идёт */
    data class Ongoing(
        val lesson: Lesson,
        val startsAt: LocalDateTime,
        val endsAt: LocalDateTime,
        val upcoming: Lesson?,
        override val nextChangeAt: LocalDateTime,
    ) : NowState {
        /**
         * Negative once now has passed endsAt.
         */
        fun remaining(now: LocalDateTime): Duration = Duration.between(now, endsAt)

        /** Доля прошедшего времени пары, 0..1. */
        fun progress(now: LocalDateTime): Float {
            val total = Duration.between(startsAt, endsAt).toMillis().toFloat()
            // A zero-length or reversed lesson yields 0 instead of dividing by zero.
            if (total <= 0f) return 0f
            val done = Duration.between(startsAt, now).toMillis().toFloat()
            // For a 90-minute lesson, 45 minutes in gives 0.5.
            return (done / total).coerceIn(0f, 1f)
        }
    }

    /**Перерыв перед следующей парой */
    data class Break(
        val next: Lesson,
        val startsAt: LocalDateTime,
        override val nextChangeAt: LocalDateTime,
    ) : NowState {
        fun untilStart(now: LocalDateTime): Duration = Duration.between(now, startsAt)
    }

    /**
     * Сегодня пар больше нет
     */
    data class Idle(
        val hadLessonsToday: Boolean,
        val next: Upcoming?,
        override val nextChangeAt: LocalDateTime,
    ) : NowState {
        /**
         * Null when no upcoming lesson was found.
         */
        fun untilStart(now: LocalDateTime): Duration? =
            next?.let { Duration.between(now, it.startsAt) }
    }
}

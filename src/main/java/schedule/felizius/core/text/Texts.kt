/*
 * Turns lesson times, schedule changes and weather-free lesson data into short Russian display
 * strings, some built from Labels lookups. Every function is stateless and builds its text only
 * from its arguments. Minute counts go through the private jsRound extension, which rounds halves
 * up, so countdowns and elapsed times round the same way. neighbors relies on joinRu to list group
 * names with commas and a final "и".
 */
package schedule.felizius.core.text

import java.time.Duration
import java.time.LocalDateTime
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.roundToLong
import schedule.felizius.core.logic.NowState
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.Lesson
import schedule.felizius.core.model.ScheduleChange
import schedule.felizius.core.style.Labels

/**
 * Pure text-formatting helpers.
 */
object Texts {

    /**
     * Rounds to whole minutes and clamps negatives to zero, so 89.5 minutes becomes 90 and prints
     * "1 ч 30 мин". Under an hour, the hour part is left out.
     */
    fun countdown(d: Duration): String {
        val min = max(0L, (d.toMillis() / 60_000.0).jsRound())
        val h = min / 60
        val m = min % 60
        return buildString {
            if (h > 0) append("$h ч ")
            append("$m мин")
        }
    }

    /**
     * A negative elapsed time, where then is after now, also falls under the "just now" case.
     * Hours are rounded again from minutes, so 90 minutes gives 1.5, which rounds to 2 and prints
     * "2 ч назад". At 1410 minutes this yields 24 hours, which becomes "1 дн назад".
     */
    fun relativeTime(then: LocalDateTime, now: LocalDateTime): String {
        val min = (Duration.between(then, now).toMillis() / 60_000.0).jsRound()
        return when {
            min < 1 -> "только что"
            min < 60 -> "$min мин назад"
            else -> {
                val h = (min / 60.0).jsRound()
                if (h < 24) "$h ч назад" else "${(h / 24.0).jsRound()} дн назад"
            }
        }
    }

    fun change(ev: ScheduleChange): String {
        // Uses the raw dayCode when no parsed day is present. An Unknown change yields an empty
        // string.
        val day = ev.meta.day?.short ?: ev.meta.dayCode
        return when (ev) {
            is ScheduleChange.Substituted ->
                "⇄ $day, ${ev.period} пара (${ev.start}): ${ev.oldSubject} → ${ev.newSubject}"
            is ScheduleChange.Cancelled ->
                "✕ $day, ${ev.period} пара (${ev.start}): ${ev.subject} — отменена"
            is ScheduleChange.Moved ->
                "→ $day: ${ev.subject} перенесена с ${ev.fromPeriod} пары " +
                    "(${ev.fromStart}) на ${ev.toPeriod} пару (${ev.toStart})"
            is ScheduleChange.Added ->
                "+ $day, ${ev.period} пара (${ev.start}): новая пара — ${ev.subject}"
            is ScheduleChange.Unknown -> ""
        }
    }

    /** Short display text of a lesson's neighbors in the same room. */
    fun neighbors(lesson: Lesson, labels: Labels): String {
        // Remote lessons get no neighbor text. Same-subject neighbors merge into one part with a
        // singular or plural prefix, while each other-subject neighbor gets its own part, and the
        // parts are joined with "; ".
        if (lesson.alsoInRoom.isEmpty()) return ""
        if (lesson.isRemote) return ""
        val same = lesson.alsoInRoom.filter { it.subject == lesson.subject }
        val other = lesson.alsoInRoom.filter { it.subject != lesson.subject }
        val parts = mutableListOf<String>()
        if (same.isNotEmpty()) {
            val names = same.map { it.displayName }
            val prefix = if (names.size > 1) labels.alsoGroups else labels.alsoGroup
            parts.add("$prefix ${joinRu(names)}")
        }
        other.forEach { parts.add("${labels.alsoRoom} ${it.displayName} — ${it.subject}") }
        return parts.joinToString("; ")
    }

    /**
     * For example, ["А", "Б", "В"] becomes "А, Б и В".
     */
    fun joinRu(items: List<String>): String = when (items.size) {
        0 -> ""
        1 -> items[0]
        else -> {
            val first = items.dropLast(1).joinToString(", ")
            "$first и ${items.last()}"
        }
    }

    /** List-header title for the selected day: today's label, or "on <day>". */
    fun listTitle(selected: DayKey, today: DayKey, labels: Labels): String =
        if (selected == today) labels.today else "${labels.onDay} ${selected.fullAccusative}"

    fun heroState(state: NowState, labels: Labels): String = when (state) {
        is NowState.Ongoing -> "${labels.now} · №${state.lesson.period}"
        is NowState.Break -> labels.breakTime
        is NowState.Idle ->
            if (state.hadLessonsToday) labels.noMoreToday else labels.noneToday
    }

    /** «сегодня» / «завтра», otherwise the full day name. */
    fun dayWord(offsetDays: Int, day: DayKey): String = when (offsetDays) {
        // Any other offset, including a negative one, falls through to the full day name.
        0 -> "сегодня"
        1 -> "завтра"
        else -> day.full
    }

    /** JS-style round-half-up: floor(x+0.5). */
    private fun Double.jsRound(): Long = floor(this + 0.5).roundToLong()
}

/*
 * Picks today's running entry, or else the earliest one still to start today, and does capped
 * case-insensitive substring searches over teachers and groups. A running entry is checked first,
 * so it always wins over a later one. Both searches trim and uppercase the query, return nothing
 * for a blank query and keep the first MAX_RESULTS matches in input order.
 */
package schedule.felizius.core.logic

import java.time.LocalDateTime
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.GroupIndexItem
import schedule.felizius.core.model.IndexEntry

object IndexSearch {

    const val MAX_RESULTS = 6

    /** Находит запись, идущую сейчас, или ближайшую позже сегодня */
    fun whereNow(entries: List<IndexEntry>, now: LocalDateTime): WhereNow {
        val day = DayKey.of(now.dayOfWeek)
        val today = now.toLocalDate()
        val todayEntries = entries.filter { it.day == day }

        todayEntries.firstOrNull { e ->
            val s = e.startTime
            val f = e.endTime
            // The window is half-open and needs both times: for 10:00–11:30, now at exactly 11:30
            // is no longer current.
            s != null && f != null &&
                !now.isBefore(today.atTime(s)) && now.isBefore(today.atTime(f))
        }?.let { return WhereNow.Now(it) }

        todayEntries
            .filter { e -> e.startTime?.let { today.atTime(it).isAfter(now) } == true }
            .minByOrNull { it.startTime!! }
            ?.let { return WhereNow.LaterToday(it) }

        return WhereNow.NothingToday
    }

    /** Поиск преподавателей по подстроке без учёта регистра */
    fun matchTeachers(names: Collection<String>, query: String): List<String> {
        val q = query.trim().uppercase()
        if (q.isEmpty()) return emptyList()
        return names.filter { it.uppercase().contains(q) }.take(MAX_RESULTS)
    }

    fun matchGroups(groups: Collection<GroupIndexItem>, query: String): List<GroupIndexItem> {
        val q = query.trim().uppercase()
        if (q.isEmpty()) return emptyList()
        // A group matches when either its number or its label contains the query.
        return groups.filter { g ->
            g.number.uppercase().contains(q) || g.label.uppercase().contains(q)
        }.take(MAX_RESULTS)
    }
}

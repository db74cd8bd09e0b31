/*
 * Orders items by ScheduledAlarm.at, casting both arguments, so items of other types throw.
 */
package schedule.felizius.ui

import schedule.felizius.data.ScheduledAlarm

class ScheduledAlarmAtComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues(
        (a as ScheduledAlarm).at,
        (b as ScheduledAlarm).at
    )
}

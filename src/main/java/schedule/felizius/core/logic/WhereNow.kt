package schedule.felizius.core.logic

import schedule.felizius.core.model.IndexEntry

/** The "where now" verdict for today. */
sealed interface WhereNow {
    /** Inside a lesson right now. */
    data class Now(val entry: IndexEntry) : WhereNow
    /** No lesson in progress, but more today (next one upcoming). */
    data class LaterToday(val entry: IndexEntry) : WhereNow
    /** Nothing (left) today. */
    data object NothingToday : WhereNow
}

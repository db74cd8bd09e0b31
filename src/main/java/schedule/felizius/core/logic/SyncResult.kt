package schedule.felizius.core.logic

/**
 *  - [toSet]    : entries to (re)set, keyed by id.
 *  - [toCancel] : ids to cancel.
 */
data class SyncResult(val toSet: Map<Int, SyncEntry>, val toCancel: Set<Int>)

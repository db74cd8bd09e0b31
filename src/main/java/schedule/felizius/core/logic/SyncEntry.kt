package schedule.felizius.core.logic

/** An entry to set: time `at`, for a class starting `classAt`, labelled `text`. */
data class SyncEntry(val at: Long, val text: String, val classAt: Long)

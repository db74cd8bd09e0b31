package schedule.felizius.data

import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.ScheduleData

/** Parsed schedule + app metadata + load status. */
data class Snapshot(
    val schedule: ScheduleData? = null,
    val app: AppInfo? = null,
    val status: LoadStatus = LoadStatus.LOADING,
    val error: String? = null,
)

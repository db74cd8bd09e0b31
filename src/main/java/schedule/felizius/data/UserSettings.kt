package schedule.felizius.data

import schedule.felizius.core.logic.AlarmConfig
import schedule.felizius.core.weather.WeatherSettings

/** User preferences. group == null means no group has been chosen yet. */
data class UserSettings(
    val group: String? = null,
    val subgroup: Int? = null,
    val plainStyle: Boolean = false,
    val notifications: Boolean = true,
    val alarm: AlarmConfig = AlarmConfig(),
    val alarmAutoShift: Boolean = true,
    val weather: WeatherSettings = WeatherSettings(),
    val styleIcon: Boolean = true,
)

package schedule.felizius.core.weather

import kotlin.math.roundToInt
import schedule.felizius.core.style.Labels

object WeatherAdvice {

    fun warnings(weather: WeatherNow, settings: WeatherSettings): List<WeatherWarning> {
        // Judge temperature by how it FEELS (apparent), falling back to the actual reading.
        val feels = if (weather.apparent.isNaN()) weather.temperature else weather.apparent
        return buildList {
            // Snow and rain never both appear; snow takes priority.
            if (weather.isSnow) add(WeatherWarning.SNOW) else if (weather.isRain) add(WeatherWarning.RAIN)
            // Inclusive threshold. A NaN feels-like value never triggers a cold warning.
            if (!feels.isNaN() && feels <= settings.coldBelow) add(WeatherWarning.COLD)
            // Inclusive threshold, compared in the same unit as `wind`.
            if (weather.wind >= settings.windFrom) add(WeatherWarning.WIND)
        }
    }

    /** (title, body), or null if nothing to report. */
    fun text(weather: WeatherNow, settings: WeatherSettings, labels: Labels): Pair<String, String>? {
        val warns = warnings(weather, settings)
        if (warns.isEmpty()) return null
        // In place of the numeric temperature, quote the "feels like" value.
        val feels = if (weather.apparent.isNaN()) weather.temperature else weather.apparent
        val temp = formatTemp(feels)
        val wind = "${weather.wind.roundToInt()}"
        // Sentences follow warning order: precipitation, then cold, then wind.
        val body = warns.joinToString(" ") { which ->
            val key = when (which) {
                WeatherWarning.RAIN -> "weather_rain"
                WeatherWarning.SNOW -> "weather_snow"
                WeatherWarning.COLD -> "weather_cold"
                WeatherWarning.WIND -> "weather_wind"
            }
            // Fills the {temp} and {wind} placeholders in each label.
            labels.get(key).replace("{temp}", temp).replace("{wind}", wind)
        }
        return labels.get("weather_title") to body
    }

    /** "+5 °C" / "−3 °C" / "0 °C". */
    fun formatTemp(value: Double): String {
        val r = value.roundToInt()
        // The sign comes from the rounded value, so −0.4 prints "0 °C" and not "−0 °C".
        val sign = when { r > 0 -> "+"; r < 0 -> "−"; else -> "" }
        return "$sign${kotlin.math.abs(r)} °C"
    }
}

package schedule.felizius.core.weather

import org.json.JSONObject

/** Snapshot of the current weather. */
data class WeatherNow(
    val temperature: Double,      // actual air temperature
    val apparent: Double,         // "feels like" (apparent temperature)
    val precipitation: Double,    // precipitation amount
    val code: Int,                // WMO weather interpretation code
    val wind: Double,             // wind speed
) {
    val isSnow: Boolean get() {
        if (code in SNOW_CODES) return true
        val t = actualTemp
        // Precipitation without a rain code at or below 0.5 °C counts as snow. Example: code 3,
        // 0.2 precipitation, −1 °C gives snow.
        return precipitation > 0.0 && code !in RAIN_CODES && !t.isNaN() && t <= 0.5
    }

    /** Actual air temperature, falling back to feels-like when it's missing. */
    private val actualTemp: Double get() =
        if (temperature.isNaN()) apparent else temperature

    /**
     * Never true together with isSnow, since the rain and snow code sets are disjoint and the
     * precipitation branch excludes snow.
     */
    val isRain: Boolean get() = code in RAIN_CODES || (precipitation > 0.0 && !isSnow)

    val isThunder: Boolean get() = code in 95..99

    companion object {
        private val RAIN_CODES = setOf(51, 53, 55, 56, 57, 61, 63, 65, 66, 67, 80, 81, 82, 95, 96, 99)
        private val SNOW_CODES = setOf(71, 73, 75, 77, 85, 86)

        /**
         * A missing weather_code becomes −1, which matches no set. A snapshot is rejected only
         * when both temperatures are NaN.
         */
        fun parse(text: String): WeatherNow? = runCatching {
            val cur = JSONObject(text).optJSONObject("current") ?: return null
            WeatherNow(
                temperature = cur.optDouble("temperature_2m", Double.NaN),
                apparent = cur.optDouble("apparent_temperature", Double.NaN),
                precipitation = cur.optDouble("precipitation", 0.0),
                code = cur.optInt("weather_code", -1),
                wind = cur.optDouble("wind_speed_10m", 0.0),
            )
        }.getOrNull()?.takeIf { !it.apparent.isNaN() || !it.temperature.isNaN() }

        /**
         * The "feels like" temperature: the apparent temperature when present,
         * otherwise the actual air temperature.
         */
        fun WeatherNow.feelsLike(): Double =
            if (apparent.isNaN()) temperature else apparent
    }
}

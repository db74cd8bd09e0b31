package schedule.felizius.core.weather

import java.time.Instant
import kotlin.math.pow
import org.json.JSONObject

/**
 * Parse a MET Norway locationforecast "compact" JSON response.
 * MET Norway has no apparent temperature, so feels_like is computed from
 * the instant temperature and wind; WMO weather codes are derived from the
 * symbol_code string so the rest of the engine stays unchanged.
 */
object MetNo {

    /**
     * Malformed JSON or any thrown error yields null instead of an exception.
     */
    fun parse(text: String, nowMs: Long): WeatherNow? = runCatching {
        val root = JSONObject(text)
        val ts = root.optJSONObject("properties")?.optJSONArray("timeseries") ?: return null
        if (ts.length() == 0) return null
        // pick the interval that starts at the latest timestamp <= now
        var pick = ts.optJSONObject(0) ?: return null
        for (i in 0 until ts.length()) {
            val o = ts.optJSONObject(i) ?: continue
            // Entries whose time does not parse are skipped.
            val t = runCatching { Instant.parse(o.optString("time")).toEpochMilli() }.getOrNull() ?: continue
            // Relies on ascending times. Entries after the first future one are never looked at.
            if (t > nowMs) break
            pick = o
        }
        val data = pick.optJSONObject("data") ?: return null
        val instant = data.optJSONObject("instant")?.optJSONObject("details") ?: return null
        val temp = instant.optDouble("air_temperature", Double.NaN)
        // Without an air temperature there is no usable snapshot.
        if (temp.isNaN()) return null
        val windMs = instant.optDouble("wind_speed", 0.0)
        // Prefers the 1-hour summary over the 6-hour one. If both are absent, the symbol is empty
        // (code 0) and precipitation is 0.
        val fut = data.optJSONObject("next_1_hours") ?: data.optJSONObject("next_6_hours")
        val symbol = fut?.optJSONObject("summary")?.optString("symbol_code").orEmpty()
        val precip = fut?.optJSONObject("details")?.optDouble("precipitation_amount", 0.0) ?: 0.0
        WeatherNow(
            temperature = temp,
            apparent = feelsLike(temp, windMs),
            precipitation = precip,
            code = wmoCode(symbol, temp),
            wind = windMs,
        )
    }.getOrNull()

    /** "Feels like" via the wind-chill formula:
     *      T_wc = 13.12 + 0.6215*T − 11.37*V^0.16 + 0.3965*T*V^0.16   (V in km/h)
     *  applied for T <= 10 °C and V >= 4.8 km/h; otherwise the raw temperature is returned. */
    fun feelsLike(tempC: Double, windMs: Double): Double {
        // Example: 5 m/s is 18 km/h. At 0 °C, 18^0.16 ≈ 1.588, so 13.12 − 11.37·1.588 ≈ −4.9 °C.
        val v = windMs * 3.6     // km/h
        if (tempC > 10.0 || v < 4.8) return tempC
        val w = v.pow(0.16)
        return 13.12 + 0.6215 * tempC - 11.37 * w + 0.3965 * tempC * w
    }

    /** Map a met.no symbol_code to the equivalent WMO code. */
    fun wmoCode(symbol: String, tempC: Double): Int {
        val s = symbol.lowercase()
        // Order matters. "snow" wins over "thunder" and "rain", "thunder" wins over "rain", and
        // "partlycloudy" matches "cloudy".
        return when {
            "snow" in s -> 73
            "sleet" in s -> if (tempC <= 0.5) 73 else 63
            "thunder" in s -> 95
            "rain" in s || "drizzle" in s -> 63
            "fog" in s -> 45
            "cloudy" in s -> 3
            else -> 0
        }
    }
}

// Stands in for the weather services the app's WeatherSource asks: Open-Meteo, its mirror address
// and met.no. Each runs on its own port and answers in its own JSON shape, built from the current
// conditions the caller sets; each can be made to fail on its own.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.Instant
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class WeatherServer(@Volatile var conditions: Conditions) {

    /** Current conditions: °C, °C, mm over the last hour, WMO weather code, m/s. */
    data class Conditions(
        val temperature: Double,
        val apparent: Double,
        val precipitation: Double,
        val weatherCode: Int,
        val wind: Double,
    ) {
        companion object {
            /** Reads `{"temperature", "apparent", "precipitation", "weather_code", "wind"}`. */
            fun parse(text: String): Conditions = JSONObject(text).let {
                Conditions(
                    it.getDouble("temperature"), it.getDouble("apparent"), it.getDouble("precipitation"),
                    it.getInt("weather_code"), it.getDouble("wind"),
                )
            }
        }
    }

    enum class Source { OPEN_METEO, OPEN_METEO_MIRROR, MET_NO }

    private val servers = Source.entries.associateWith { source ->
        HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex -> try { handle(source, ex) } finally { ex.close() } }
        }
    }

    /** Status a source answers with; any value but 200 makes it fail with that status. */
    private val statuses = ConcurrentHashMap(Source.entries.associateWith { 200 })

    fun url(source: Source): String = "http://127.0.0.1:${servers.getValue(source).address.port}"
    val openMeteoUrl: String get() = url(Source.OPEN_METEO)
    val openMeteoMirrorUrl: String get() = url(Source.OPEN_METEO_MIRROR)
    val metNoUrl: String get() = url(Source.MET_NO)

    /** Makes [source] answer [status] (e.g. 503) instead of the weather; 200 restores it. */
    fun setStatus(source: Source, status: Int) {
        statuses[source] = status
    }

    fun start() = servers.values.forEach { it.start() }

    fun stop() = servers.values.forEach { it.stop(0) }

    /** Takes one source down: its port then refuses connections. */
    fun stop(source: Source) = servers.getValue(source).stop(0)

    private fun handle(source: Source, ex: HttpExchange) {
        val status = statuses.getValue(source)
        val path = ex.requestURI.path
        // No header is checked here, whereas met.no itself refuses requests that lack an
        // identifying User-Agent.
        val expected = if (source == Source.MET_NO) "/weatherapi/locationforecast/2.0/compact" else "/v1/forecast"
        if (status != 200 || path != expected) return ex.reply(if (status != 200) status else 404, "")
        val query = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
        val now = conditions
        ex.reply(200, if (source == Source.MET_NO) metNo(now) else openMeteo(query, now))
    }

    /** Open-Meteo's answer: the `current` variables the query names, wind in m/s as the app asks. */
    private fun openMeteo(query: Map<String, String>, c: Conditions): String {
        // A missing or unknown timezone, including "auto", falls back to UTC here, whereas
        // Open-Meteo resolves "auto" from the coordinates.
        val zone = runCatching { ZoneId.of(query["timezone"]) }.getOrDefault(ZoneId.of("UTC"))
        // Wind is always in m/s whatever the query asks; Open-Meteo itself gives km/h unless
        // wind_speed_unit=ms is asked for.
        val values = mapOf<String, Any>(
            "temperature_2m" to c.temperature,
            "apparent_temperature" to c.apparent,
            "precipitation" to c.precipitation,
            "weather_code" to c.weatherCode,
            "wind_speed_10m" to c.wind,
        )
        val time = Instant.now().atZone(zone).toLocalDateTime().truncatedTo(ChronoUnit.MINUTES)
        val current = JSONObject().put("time", time.toString()).put("interval", 900)
        // Names this map lacks are dropped silently, whereas Open-Meteo answers 400 for an unknown
        // variable. The current_units object Open-Meteo also returns is left out here.
        for (name in query["current"].orEmpty().split(',')) values[name]?.let { current.put(name, it) }
        return JSONObject()
            .put("latitude", query["latitude"]?.toDoubleOrNull() ?: 0.0)
            .put("longitude", query["longitude"]?.toDoubleOrNull() ?: 0.0)
            .put("timezone", zone.id)
            .put("current", current)
            .toString()
    }

    /** met.no's compact answer: one time step, the current hour, with the next hour's summary. */
    private fun metNo(c: Conditions): String {
        // Only one time step is returned, always with a day symbol, whereas met.no gives many
        // hours ahead and night variants of the symbols.
        val step = JSONObject()
            .put("time", Instant.now().truncatedTo(ChronoUnit.HOURS).toString())
            .put("data", JSONObject()
                .put("instant", JSONObject().put("details", JSONObject()
                    .put("air_temperature", c.temperature)
                    .put("wind_speed", c.wind)))
                .put("next_1_hours", JSONObject()
                    .put("summary", JSONObject().put("symbol_code", symbolCode(c.weatherCode)))
                    .put("details", JSONObject().put("precipitation_amount", c.precipitation))))
        return JSONObject()
            .put("properties", JSONObject().put("timeseries", JSONArray().put(step)))
            .toString()
    }

    /** A met.no symbol code for a WMO weather code. */
    private fun symbolCode(code: Int): String = when (code) {
        0 -> "clearsky_day"
        1, 2 -> "partlycloudy_day"
        3 -> "cloudy"
        45, 48 -> "fog"
        51, 53, 55, 61, 80 -> "lightrain"
        56, 57, 66, 67 -> "sleet"
        63, 65, 81, 82 -> "rain"
        71, 77, 85 -> "lightsnow"
        73, 75, 86 -> "snow"
        in 95..99 -> "rainandthunder"
        else -> "cloudy"
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }
}

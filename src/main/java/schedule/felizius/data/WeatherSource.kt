package schedule.felizius.data

import android.content.Context
import java.util.concurrent.Callable
import java.util.concurrent.ExecutorCompletionService
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import schedule.felizius.core.weather.MetNo
import schedule.felizius.core.weather.WeatherAdvice
import schedule.felizius.core.weather.WeatherNow

/**
 * Ходит за погодой сразу в несколько независимых источников — выигрывает тот, что
 * первым ответил пригодными данными.
 *   • Open-Meteo по основному адресу;
 *   • Open-Meteo по запасному адресу;
 *   • met.no.
 * Ответы Open-Meteo разбираются [WeatherNow.parse], ответ met.no — [MetNo.parse];
 * непонятные ответы отбрасываются. Запросы идут параллельно, и наружу отдаётся первая
 * успешная погода; общее ожидание ограничено [TOTAL_TIMEOUT_MS].
 */
object WeatherSource {

    /** Координаты Томска. */
    private const val LAT = 56.4846
    private const val LON = 84.9476

    private const val OPEN_METEO_QUERY =
        "/v1/forecast?latitude=$LAT&longitude=$LON" +
            "&current=temperature_2m,apparent_temperature,precipitation,weather_code,wind_speed_10m" +
            "&wind_speed_unit=ms&timezone=Asia%2FTomsk"

    /** Пул с именованными потоками-демонами. */
    private val pool: ExecutorService = Executors.newCachedThreadPool { r ->
        Thread(r, "weather").apply { isDaemon = true }
    }

    /** Где брать погоду. Порядок — от основного источника к запасным. */
    private enum class Source(val title: String) {
        OPEN_METEO("Open-Meteo"),
        OPEN_METEO_MIRROR("Open-Meteo (запасной адрес)"),
        MET_NO("met.no"),
    }

    /**
     * Итог получения погоды. В успехе несёт данные и имя источника; в неудаче —
     * список причин отказа по каждому источнику.
     */
    sealed interface Result {
        data class Ok(
            val weather: WeatherNow,
            val sourceTitle: String,
            /** Пришёл ли ответ с основного источника (а не из запасного). */
            val isPrimary: Boolean,
        ) : Result

        data class Failed(val details: List<String>) : Result
    }

    /**
     * Берёт погоду, спрашивая все источники параллельно. Значение — первый пригодный
     * ответ, а если ни один не ответил, то список кратких причин по каждому источнику.
     */
    fun fetchDetailed(): Result {
        // Tasks come back in completion order, so the fastest source is checked first and a quick
        // failure never holds up a slower success.
        val cs = ExecutorCompletionService<Pair<Source, Any>>(pool)
        for (s in Source.entries) {
            // Each result is paired with its source, because the completion order does not say
            // which task finished.
            cs.submit(Callable { s to fetchOne(s) })
        }
        val errors = linkedMapOf<Source, String>()
        // The total wait is 8000 ms, 1000 ms longer than the per-source limit passed to each
        // request.
        val deadline = System.currentTimeMillis() + TOTAL_TIMEOUT_MS
        repeat(Source.entries.size) {
            val remaining = deadline - System.currentTimeMillis()
            // Once the deadline passes, the remaining iterations do nothing. Requests still
            // running are not cancelled, and their results are dropped.
            if (remaining <= 0) return@repeat
            val task = cs.poll(remaining, TimeUnit.MILLISECONDS) ?: return@repeat
            // A task that threw is skipped without a recorded reason, so its source is reported as
            // "не отвечает".
            val res = runCatching { task.get() }.getOrNull() ?: return@repeat
            val (src, value) = res
            // fetchOne returns only WeatherNow or String. The first WeatherNow returns right away,
            // and any later answers are ignored.
            when (value) {
                is WeatherNow -> return Result.Ok(
                    weather = value,
                    sourceTitle = src.title,
                    isPrimary = src == Source.OPEN_METEO,
                )
                is String -> errors[src] = value
            }
        }
        // Lines follow the Source order, not arrival order. Sources with no recorded reason get
        // "не отвечает".
        return Result.Failed(Source.entries.map { "${it.title}: ${errors[it] ?: "не отвечает"}" })
    }

    /** Погода или null, если ни один источник не дал пригодного ответа. */
    fun fetch(): WeatherNow? = (fetchDetailed() as? Result.Ok)?.weather

    /**
     * Спрашивает один источник. Возвращает [WeatherNow] или короткую строку причины
     * отказа.
     */
    private fun fetchOne(source: Source): Any {
        val result: ExternalResult = when (source) {
            Source.OPEN_METEO -> Api.getExternal(
                "${System.getProperty("weather.openMeteoUrl") ?: "https://api.open-meteo.com"}$OPEN_METEO_QUERY", PER_SOURCE_TIMEOUT_MS,
            )
            Source.OPEN_METEO_MIRROR -> Api.getExternal(
                "${System.getProperty("weather.openMeteoMirrorUrl") ?: "https://historical-forecast-api.open-meteo.com"}$OPEN_METEO_QUERY", PER_SOURCE_TIMEOUT_MS,
            )
            Source.MET_NO -> Api.getExternal(
                "${System.getProperty("weather.metNoUrl") ?: "https://api.met.no"}/weatherapi/locationforecast/2.0/compact?lat=$LAT&lon=$LON",
                PER_SOURCE_TIMEOUT_MS, "Moira/1.2.1 app.example dev@app.example",
            )
        }
        if (result is ExternalResult.Failed) return result.reason
        val body = (result as ExternalResult.Ok).body
        val parsed = when (source) {
            // The met.no parser also receives the current time; the Open-Meteo parser gets only
            // the body.
            Source.MET_NO -> MetNo.parse(body, System.currentTimeMillis())
            else -> WeatherNow.parse(body)
        }
        // A body that fails to parse becomes a failure with its own reason, not a timeout.
        return parsed ?: "непонятный ответ"
    }

    /**
     * Проверяет погоду и показывает уведомление, если настройка включена и по условиям
     * стоит предупредить. Возвращает текст показанного уведомления либо null.
     */
    fun notifyIfNeeded(context: Context): String? {
        val store = Repository.get(context)
        val settings = store.settings.value
        if (!settings.weather.enabled) return null
        // Every fetch failure ends here with null, and no notification is shown.
        val weather = fetch() ?: return null
        val advice = WeatherAdvice.text(weather, settings.weather, store.labelsFor()) ?: return null
        val (title, text) = advice
        Notifications.showWeather(context, title, text)
        return text
    }

    /**
     * Текст о текущей погоде: совет, если есть о чём предупредить, иначе ощущаемая
     * температура. Когда погоды нет, перечисляет причины отказа по каждому источнику.
     * Если ответил не основной источник, называет его.
     */
    fun describeNow(context: Context): String {
        val store = Repository.get(context)
        val result = fetchDetailed()
        if (result is Result.Failed) {
            return buildString {
                append("Не удалось получить погоду ни из одного источника:")
                for (line in result.details) append("\n• ").append(line)
            }
        }
        val weather = (result as Result.Ok).weather
        val advice = WeatherAdvice.text(weather, store.settings.value.weather, store.labelsFor())
        // When there is no advice, the apparent temperature is shown, or the air temperature if
        // apparent is NaN.
        val core = advice?.second
            ?: ("Сейчас ${WeatherAdvice.formatTemp(if (weather.apparent.isNaN()) weather.temperature else weather.apparent)}" +
                " по ощущениям, предупреждать не о чем.")
        // The Open-Meteo mirror counts as non-primary, so its name is appended too.
        return if (result.isPrimary) core else "$core\n(данные: ${result.sourceTitle})"
    }

    /** Пределы: сколько ждём ответа от одного источника и от всех разом. */
    private const val PER_SOURCE_TIMEOUT_MS = 7000
    private const val TOTAL_TIMEOUT_MS = 8000L
}

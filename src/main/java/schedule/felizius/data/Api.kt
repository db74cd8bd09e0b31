/*
 * Wraps HttpURLConnection in small request helpers. Each opens a connection, reads the response
 * and disconnects in a finally block. Relative paths are joined to baseUrl, which a system
 * property can redirect. request turns status codes into ApiResult values, getExternal turns
 * exceptions into short ExternalResult reasons, and getAbsoluteBytes gives null on any non-2xx
 * status or I/O error.
 */
package schedule.felizius.data

import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/**
 * Сетевой клиент — чистый HttpURLConnection, без сетевых библиотек.
 */
object Api {

    /** Основной адрес сервера; свойство timetable.baseUrl направляет его на другой хост. */
    val baseUrl: String get() = System.getProperty("timetable.baseUrl") ?: "https://timetable.example"

    /**
     * Sent by open() on every request, and used by getExternal when the caller passes no agent of
     * its own.
     */
    private val userAgent = "TimetableApp/1.2.1 (Android)"

    /**
     * URL файла группы. URLEncoder кодирует пробел как «+», а в пути нужен «%20»,
     * поэтому «+» заменяется.
     */
    fun groupPath(group: String, file: String): String {
        // For example, "A 1" is encoded as "A+1" and becomes "A%201", so the result is
        // "/A%201/file". A literal "+" in the group is encoded as "%2B", so the replace leaves it
        // alone.
        val safe = java.net.URLEncoder.encode(group, "UTF-8").replace("+", "%20")
        return "/$safe/$file"
    }

    /** GET одного файла по относительному пути. */
    fun getText(path: String): ApiResult<String> = request("$baseUrl$path", "GET", null)

    /** POST JSON. Возвращает текст ответа. */
    fun postJson(path: String, body: JSONObject): ApiResult<String> =
        request("$baseUrl$path", "POST", body.toString())

    /** Загрузка текста по абсолютному адресу. */
    fun getAbsoluteText(url: String): String? = (request(url, "GET", null) as? ApiResult.Ok)?.value

    /**
     * GET по абсолютному адресу чужого хоста с понятным пояснением отказа.
     */
    fun getExternal(
        url: String,
        timeoutMs: Int,
        userAgent: String? = null,
    ): ExternalResult {
        // Any IOException or IllegalArgumentException becomes Failed and never reaches the caller.
        return try {
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.connectTimeout = timeoutMs
            conn.readTimeout = timeoutMs
            conn.useCaches = false
            // The parameter shadows the field, so this.userAgent is needed to reach the default.
            conn.setRequestProperty("User-Agent", userAgent ?: this.userAgent)
            conn.setRequestProperty("Accept", "application/json")
            try {
                // Reading responseCode is what sends the request and waits for the status.
                val code = conn.responseCode
                if (code !in 200..299) {
                    ExternalResult.Failed("сервер ответил $code")
                } else {
                    ExternalResult.Ok(
                        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() },
                    )
                }
            } finally {
                // Runs on the success path and the non-2xx path alike.
                conn.disconnect()
            }
        } catch (e: java.net.SocketTimeoutException) {
            // The timeout, host and SSL cases are subclasses of IOException, so they must come
            // before the generic IOException catch or they would never be reached.
            ExternalResult.Failed("не отвечает")
        } catch (e: java.net.UnknownHostException) {
            ExternalResult.Failed("адрес не найден")
        } catch (e: javax.net.ssl.SSLException) {
            ExternalResult.Failed("соединение оборвано")
        } catch (e: java.io.IOException) {
            // Непредвиденное — хотя бы покажем, что именно упало, а не «ошибка».
            ExternalResult.Failed(e.message?.take(60) ?: "нет связи")
        } catch (e: IllegalArgumentException) {
            ExternalResult.Failed("неверный адрес")
        }
    }

    /** Бинарное скачивание по абсолютному адресу. */
    fun getAbsoluteBytes(url: String): ByteArray? {
        return try {
            val conn = open(url, "GET")
            try {
                // A non-2xx status and an I/O failure both give null, so callers cannot tell them
                // apart.
                if (conn.responseCode !in 200..299) null
                else conn.inputStream.use { it.readBytes() }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            null
        }
    }

    /**
     * Shared by request and getAbsoluteBytes, with a 15 s connect and 20 s read timeout.
     */
    private fun open(url: String, method: String): HttpURLConnection =
        (URL(url).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            useCaches = false
            setRequestProperty("User-Agent", userAgent)
        }

    private fun request(url: String, method: String, body: String?): ApiResult<String> {
        return try {
            val conn = open(url, method)
            try {
                conn.setRequestProperty("Accept", "application/json")
                // A non-null body means POST. doOutput must be set before outputStream is used,
                // and the body is written before responseCode sends the request.
                if (body != null) {
                    conn.doOutput = true
                    conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                    conn.outputStream.use { it.write(body.toByteArray()) }
                }
                val code = conn.responseCode
                // 404 and 402 are checked before the general range, so they get their own results.
                // For example, 500 gives Failed("сервер ответил 500").
                when {
                    code == 404 -> ApiResult.NotFound
                    code == 402 -> ApiResult.NotPaid
                    code !in 200..299 -> ApiResult.Failed("сервер ответил $code")
                    else -> ApiResult.Ok(
                        conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() },
                    )
                }
            } finally {
                conn.disconnect()
            }
        } catch (e: IOException) {
            // The exception message may be null, so a fixed text is used instead.
            ApiResult.Failed(e.message ?: "нет связи")
        } catch (e: IllegalArgumentException) {
            // Некорректный адрес не должен ронять приложение.
            ApiResult.Failed(e.message ?: "неверный адрес")
        }
    }
}

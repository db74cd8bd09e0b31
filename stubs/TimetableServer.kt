// Stands in for the college timetable server (the app's Api.baseUrl): serves each group's
// data.json, app.json, teachers.json and groups.json from a folder per group, builds history.json
// from the group's week, and keeps the push registrations posted to it.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import org.json.JSONArray
import org.json.JSONObject

class TimetableServer(val dataDir: File) {

    /** One POST to /{group}/api/app/register or /unregister: [kind] is "register" or "unregister". */
    data class Registration(val kind: String, val body: String)

    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val posted = ConcurrentHashMap<String, MutableList<Registration>>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> try { handle(ex) } finally { ex.close() } }
    }

    fun start() = server.start()

    fun stop() = server.stop(0)

    /** Registrations posted for [group], oldest first. */
    fun registrations(group: String): List<Registration> =
        posted[group]?.let { synchronized(it) { it.toList() } }.orEmpty()

    private fun handle(ex: HttpExchange) {
        // Segments are split before decoding, so an encoded "/" stays inside the group name.
        val parts = ex.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val group = parts.first()
        val dir = File(dataDir, group)
        if (group.isEmpty() || !dir.isDirectory) return ex.reply(404, "")
        val app = File(dir, "app.json")
        if (app.isFile && JSONObject(app.readText()).optJSONObject("access")?.optBoolean("accessible", true) == false) {
            return ex.reply(402, "")
        }
        val rest = parts.drop(1).joinToString("/")
        when {
            ex.requestMethod == "POST" && (rest == "api/app/register" || rest == "api/app/unregister") -> {
                val list = posted.computeIfAbsent(group) { mutableListOf() }
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                synchronized(list) { list.add(Registration(rest.substringAfterLast('/'), body)) }
                ex.reply(200, """{"ok":true}""")
            }
            ex.requestMethod != "GET" -> ex.reply(405, "")
            rest == "history.json" -> history(ex, dir)
            rest in FILES -> File(dir, rest).let { if (it.isFile) ex.reply(200, it.readText()) else ex.reply(404, "") }
            else -> ex.reply(404, "")
        }
    }

    /** The asked month's dates up to today, each with its weekday's lessons from data.json. */
    private fun history(ex: HttpExchange, dir: File) {
        val query = ex.requestURI.rawQuery.orEmpty().split('&')
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }
        val year = query["year"]?.toIntOrNull()
        val month = query["month"]?.toIntOrNull()?.takeIf { it in 1..12 }
        val data = File(dir, "data.json")
        if (year == null || month == null) return ex.reply(400, "")
        if (!data.isFile) return ex.reply(404, "")
        val week = JSONObject(data.readText()).optJSONObject("days") ?: JSONObject()
        val today = LocalDate.now(COLLEGE_ZONE)
        val first = LocalDate.of(year, month, 1)
        val days = JSONArray()
        var total = 0
        var date = first
        while (date.monthValue == month && !date.isAfter(today)) {
            val lessons = week.optJSONArray(DAY_CODES[date.dayOfWeek.value - 1])
            val out = JSONArray()
            for (i in 0 until (lessons?.length() ?: 0)) {
                val l = lessons!!.getJSONObject(i)
                val h = JSONObject()
                for (key in listOf("period", "start", "end", "subject", "teacher", "room")) h.put(key, l.optString(key))
                out.put(h)
            }
            if (out.length() > 0) days.put(JSONObject().put("date", date.toString()).put("lessons", out))
            total += out.length()
            date = date.plusDays(1)
        }
        val root = JSONObject()
            .put("year", year)
            .put("month", month)
            .put("month_name", MONTHS[month - 1])
            .put("today", today.toString())
            .put("total_lessons", total)
            .put("days", days)
        ex.reply(200, root.toString())
    }

    private fun HttpExchange.reply(status: Int, body: String) {
        val bytes = body.toByteArray()
        responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) responseBody.write(bytes)
    }

    private companion object {
        val FILES = setOf("data.json", "app.json", "teachers.json", "groups.json")
        /** The college's zone, as the app's COLLEGE_ZONE. */
        val COLLEGE_ZONE: ZoneId = ZoneId.of("Asia/Tomsk")
        /** data.json's weekday keys, Monday first. */
        val DAY_CODES = listOf("ПН", "ВТ", "СР", "ЧТ", "ПТ", "СБ", "ВС")
        val MONTHS = listOf(
            "Январь", "Февраль", "Март", "Апрель", "Май", "Июнь",
            "Июль", "Август", "Сентябрь", "Октябрь", "Ноябрь", "Декабрь",
        )
    }
}

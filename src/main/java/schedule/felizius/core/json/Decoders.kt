/*
 * Turns server JSON text for the schedule, the teacher and group indexes, the app settings and the
 * monthly history into model objects. Each public function parses the text with org.json and reads
 * the expected keys through private piece builders and the file-level helpers. It runs inside
 * wrap, so any failure comes out as a DecodeException naming the file. The helpers treat a missing
 * key and JSON null alike: absent strings become "" or null, absent arrays become empty lists and
 * absent objects become empty maps. The object holds no fields, so calls share no state and need
 * no order.
 */
package schedule.felizius.core.json

import java.time.LocalDate
import org.json.JSONArray
import org.json.JSONObject
import schedule.felizius.core.model.AccessInfo
import schedule.felizius.core.model.Announcement
import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.AppUpdateInfo
import schedule.felizius.core.model.ChangeMeta
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.GroupIndexItem
import schedule.felizius.core.model.HistoryLesson
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.core.model.IndexEntry
import schedule.felizius.core.model.IndividualGroup
import schedule.felizius.core.model.IndividualLesson
import schedule.felizius.core.model.IndividualStudent
import schedule.felizius.core.model.Lesson
import schedule.felizius.core.model.LessonPart
import schedule.felizius.core.model.Neighbor
import schedule.felizius.core.model.ScheduleChange
import schedule.felizius.core.model.ScheduleData
import schedule.felizius.core.style.AppStyle
import schedule.felizius.core.style.CssGradient
import schedule.felizius.core.style.StyleBackground
import schedule.felizius.core.style.StyleCatalog

/**
 * Разбор JSON-файлов сервера в модели приложения.
 * Сюда приходит уже декодированный текст JSON.
 */
object Decoders {

    /** Любая ошибка разбора — с именем файла, чтобы понимать, что именно сломалось. */
    class DecodeException(message: String, cause: Throwable? = null) : Exception(message, cause)

    // data.json — само расписание
    fun schedule(text: String): ScheduleData = wrap("data.json") {
        /**
         * Malformed text makes the JSONObject constructor throw, and wrap turns that into a
         * DecodeException for data.json.
         */
        val root = JSONObject(text)
        /**
         * A missing "days" object still gives every day an entry, each with an empty list.
         */
        val daysObj = root.optJSONObject("days") ?: JSONObject()

        /**
         * Every DayKey entry becomes a key, even days the server omitted. Each day's lessons are
         * sorted by periodNumber.
         */
        val days: Map<DayKey, List<Lesson>> = DayKey.entries.associateWith { day ->
            daysObj.optJSONArray(day.code).objects().map { lesson(it) }.sortedBy { it.periodNumber }
        }

        ScheduleData(
            group = root.str("group"),
            updatedAtRaw = root.str("updated_at"),
            days = days,
            recentChanges = root.optJSONArray("recent_changes").objects().map { change(it) },
        )
    }

    // teachers.json: учитель → записи
    fun teachers(text: String): Map<String, List<IndexEntry>> = wrap("teachers.json") {
        val root = JSONObject(text)
        // Each top-level key becomes a teacher. A value that is not an array yields an empty list,
        // because optJSONArray returns null and objects() maps null to empty.
        root.keys().asSequence().associateWith { key -> root.optJSONArray(key).objects().map { indexEntry(it) } }
    }

    // groups.json: группа → заголовок + записи
    fun groups(text: String): List<GroupIndexItem> = wrap("groups.json") {
        val root = JSONObject(text)
        // Unlike teachers(), a key whose value is not an object is dropped entirely instead of
        // kept with no entries.
        root.keys().asSequence().mapNotNull { key ->
            val entry = root.optJSONObject(key) ?: return@mapNotNull null
            GroupIndexItem(
                number = key,
                label = entry.str("label"),
                entries = entry.optJSONArray("entries").objects().map { indexEntry(it) },
            )
        }.toList()
    }

    // app.json: доступ, лейблы, стиль, объявления, индивидуальные группы, обновление
    fun app(text: String): AppInfo = wrap("app.json") {
        val root = JSONObject(text)
        // When "access" is missing, the defaults apply: accessible is true, freeAccess is false
        // and paidUntil is null.
        val access = root.optJSONObject("access") ?: JSONObject()

        // Numeric fields read with optInt or optLong fall back to 0 when absent. update stays null
        // when there is no "app" object. telegramChannel is "" when the key is missing, and a
        // value such as "@chan" becomes "chan".
        AppInfo(
            group = root.str("group"),
            specialty = root.str("specialty"),
            access = AccessInfo(
                accessible = access.optBoolean("accessible", true),
                freeAccess = access.optBoolean("free_access", false),
                paidUntil = access.date("paid_until"),
            ),
            plainLabels = root.optJSONObject("labels_plain").stringMap(),
            styles = styleCatalog(root.optJSONObject("style")),
            announcements = root.optJSONArray("announcements").objects().map { announcement(it) },
            individualGroups = root.optJSONArray("individual_groups").objects()
                .map { g ->
                    IndividualGroup(
                        g.optLong("id"),
                        g.str("teacher_name"),
                        g.optJSONArray("lessons").objects().map { l ->
                            IndividualLesson(l.str("day"), l.str("start_time"), l.str("room"))
                        },
                        g.optJSONArray("students").objects().map { st ->
                            IndividualStudent(st.str("full_name"), st.str("note"))
                        },
                    )
                },
            update = root.optJSONObject("app")?.let { AppUpdateInfo(
                latestVersion = it.optInt("latest_version"),
                minVersion = it.optInt("min_version"),
                apkUrl = it.str("apk_url"),
            ) },
            // Имя канала хранится без ведущего "@".
            telegramChannel = root.str("telegram_channel").removePrefix("@"),
        )
    }

    // history.json: прошедший месяц
    fun history(text: String): HistoryMonth = wrap("history.json") {
        val root = JSONObject(text)

        // This local function builds HistoryLesson and shadows the private lesson() that builds
        // Lesson inside this body.
        fun lesson(h: JSONObject) = HistoryLesson(
            period = h.str("period"),
            start = h.str("start"),
            end = h.str("end"),
            subject = h.str("subject"),
            teacher = h.str("teacher"),
            room = h.str("room"),
        )

        // A day whose date is missing or not ISO is dropped, and a day with no lessons is filtered
        // out afterwards. If two days share a date, toMap keeps the later one.
        val days = root.optJSONArray("days").objects().mapNotNull { day ->
            val date = day.date("date") ?: return@mapNotNull null
            date to day.optJSONArray("lessons").objects().map { lesson(it) }.sortedBy { it.periodNumber }
        }.filter { it.second.isNotEmpty() }.toMap()

        // year, month and totalLessons read 0 when absent. today is null when it is missing or
        // unparsable.
        HistoryMonth(
            year = root.optInt("year"),
            month = root.optInt("month"),
            monthName = root.str("month_name"),
            today = root.date("today"),
            totalLessons = root.optInt("total_lessons"),
            days = days,
        )
    }

    // MARK: - Pieces

    private fun change(json: JSONObject): ScheduleChange {
        // Missing type, day or detected_at read as "", so they still go into the id and the when
        // below.
        val type = json.str("type")
        val day = json.str("day")
        val at = json.str("detected_at")
        // Составной id — если сервер не прислал свой.
        val id = json.strOrNull("id") ?: listOf(at, day, type,
            json.str("period"), json.str("from_period"), json.str("subject"),
        ).joinToString("|")
        val meta = ChangeMeta(id, day, at)

        // Type matching is exact and case-sensitive, so "Moved" falls into Unknown, which keeps
        // the raw type string.
        return when (type) {
            "moved" -> ScheduleChange.Moved(meta,
                subject = json.str("subject"),
                fromPeriod = json.str("from_period"), fromStart = json.str("from_start"),
                toPeriod = json.str("to_period"), toStart = json.str("to_start"))
            "added" -> ScheduleChange.Added(meta,
                period = json.str("period"), start = json.str("start"), subject = json.str("subject"))
            "cancelled" -> ScheduleChange.Cancelled(meta,
                period = json.str("period"), start = json.str("start"), subject = json.str("subject"))
            "substituted" -> ScheduleChange.Substituted(meta,
                period = json.str("period"), start = json.str("start"),
                oldSubject = json.str("old_subject"), newSubject = json.str("new_subject"))
            // Неизвестный тип — сохраняем как есть.
            else -> ScheduleChange.Unknown(meta, type)
        }
    }

    /**
     * The second subject, teacher and room stay null rather than "" when absent, which keeps "no
     * second part" apart from "empty second part".
     */
    private fun lesson(json: JSONObject): Lesson {
        return Lesson(
            period = json.str("period"),
            start = json.str("start"),
            end = json.str("end"),
            subject = json.str("subject"),
            teacher = json.str("teacher"),
            room = json.str("room"),
            subject2 = json.strOrNull("subject2"),
            teacher2 = json.strOrNull("teacher2"),
            room2 = json.strOrNull("room2"),
            parts = json.optJSONArray("parts").objects().map { p ->
                LessonPart(label = p.str("label"), start = p.str("start"), end = p.str("end"),
                    subgroupFlag = p.intOrNull("subgroup"))
            },
            alsoInRoom = json.optJSONArray("also_in_room").objects().map { n ->
                Neighbor(group = n.str("group"), label = n.str("label"), subject = n.str("subject"))
            },
            // Необязательные флаги: общая пара и номер подгруппы.
            generalFlag = json.boolOrNull("general"),
            subgroupFlag = json.intOrNull("subgroup"),
        )
    }

    /**
     * Every field defaults to "", so an entry with missing keys still builds.
     */
    private fun indexEntry(json: JSONObject) = IndexEntry(
        dayCode = json.str("day"), period = json.str("period"),
        start = json.str("start"), end = json.str("end"),
        room = json.str("room"), subject = json.str("subject"),
        group = json.str("group"), teacher = json.str("teacher"),
        source = json.str("source"), fromGroup = json.str("from_group"),
    )

    /**
     * date and expiresAt are null unless they hold an ISO date. isPinned defaults to false.
     */
    private fun announcement(json: JSONObject) = Announcement(
        id = json.optLong("id"),
        weekday = DayKey.fromCode(json.str("weekday")),
        date = json.date("date"),
        timeText = json.str("time_text"),
        whoWith = json.str("who_with"),
        where = json.str("where"),
        purpose = json.str("purpose"),
        forWhom = json.str("for_whom"),
        expiresAt = json.date("expires_at"),
        isPinned = json.optBoolean("is_pinned", false),
    )

    /**
     * With no "style" object, the shared empty catalog is returned instead of a new one.
     */
    private fun styleCatalog(json: JSONObject?): StyleCatalog {
        if (json == null) return StyleCatalog.EMPTY

        val stylesJson = json.optJSONObject("styles") ?: JSONObject()

        fun style(code: String, s: JSONObject): AppStyle {
            // background stays null when the style has no "background" object. The layer text goes
            // to CssGradient.parseLayers, whose layers and skipped results are copied across.
            val bg = s.optJSONObject("background")?.let {
                val parsed = CssGradient.parseLayers(it.str("layers"))
                // Opacity defaults to 1.0 and is clamped, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
                StyleBackground(
                    layers = parsed.layers,
                    skipped = parsed.skipped,
                    opacity = it.optDouble("opacity", 1.0).toFloat().coerceIn(0f, 1f),
                    size = it.str("size"),
                )
            }
            // When "fonts" is missing, fontUrl and headingCss are both null.
            val fonts = s.optJSONObject("fonts")
            // iconSlot accepts a number or a numeric string, but only values 1 through 4 count.
            // For example, 2 or "3" is kept, while 5 or 0 becomes null.
            return AppStyle(
                code = code, name = s.str("name"), emoji = s.str("emoji"),
                cssColors = s.optJSONObject("colors").stringMap(),
                background = bg,
                fontUrl = fonts?.strOrNull("url"),
                headingCss = fonts?.strOrNull("heading"),
                labels = s.optJSONObject("labels").stringMap(),
                iconSlot = s.intOrNull("icon")?.takeIf { it in 1..4 },
            )
        }

        // A missing "active" key gives an activeCode of "". In shuffle_pool, null entries are
        // dropped and other non-string values keep their string form.
        return StyleCatalog(
            activeCode = json.str("active"),
            shufflePool = json.optJSONArray("shuffle_pool").strings(),
            styles = stylesJson.keys().asSequence().mapNotNull { code ->
                val s = stylesJson.optJSONObject(code) ?: return@mapNotNull null
                // Each style is stored under its own key, which is also passed in as its code.
                // Values that are not objects were skipped just above.
                code to style(code, s)
            }.toMap(),
        )
    }

    /** Разбор с меткой — чтобы ошибка говорила, какой файл сломался. */
    private fun <T> wrap(file: String, body: () -> T): T = try {
        // The body runs once, and its result is returned unchanged.
        body()
    } catch (e: DecodeException) {
        // A DecodeException is rethrown as is, so its message is not wrapped a second time.
        throw e
    } catch (e: Exception) {
        // Any other Exception, such as JSONException or a number format error, is wrapped with the
        // file name and its message, and the original is kept as the cause. Errors that are not
        // Exceptions pass through.
        throw DecodeException("Не удалось разобрать $file: ${e.message}", e)
    }
}

// MARK: - JSON helpers: a missing key and JSON null read alike

private fun JSONObject.str(key: String): String = strOrNull(key) ?: ""

/**
 * isNull is true both for a missing key and for JSON null. optString turns non-string values into
 * text, so 5 reads as "5".
 */
private fun JSONObject.strOrNull(key: String): String? = if (isNull(key)) null else optString(key)

/**
 * A JSON number is truncated by toInt, so 2.7 becomes 2. A numeric string also works, so "4"
 * becomes 4. Anything else, such as "x", gives null.
 */
private fun JSONObject.intOrNull(key: String): Int? =
    if (isNull(key)) null else (opt(key) as? Number)?.toInt() ?: optString(key).toIntOrNull()

/**
 * Only a real JSON boolean counts. The string "true", a number, a missing key or null all give
 * null.
 */
private fun JSONObject.boolOrNull(key: String): Boolean? = opt(key) as? Boolean

/** ISO date ("2025-03-01"); anything else gives null. */
private fun JSONObject.date(key: String): LocalDate? =
    strOrNull(key)?.let { runCatching { LocalDate.parse(it) }.getOrNull() }

/**
 * Elements that are not objects, such as numbers, strings or nulls, are skipped rather than
 * failing the parse.
 */
private fun JSONArray?.objects(): List<JSONObject> =
    if (this == null) emptyList() else (0 until length()).mapNotNull { optJSONObject(it) }

/**
 * Null elements are filtered out first, and each remaining element is read as text.
 */
private fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).filterNot { isNull(it) }.map { optString(it) }

/**
 * Each value goes through str, so a JSON null value becomes "" while its key is kept.
 */
private fun JSONObject?.stringMap(): Map<String, String> =
    if (this == null) emptyMap() else keys().asSequence().associateWith { str(it) }

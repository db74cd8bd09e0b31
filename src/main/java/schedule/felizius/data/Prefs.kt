/*
 * Keeps user settings and app bookkeeping in one private SharedPreferences file. loadSettings and
 * saveSettings map a UserSettings snapshot to flat keys. Alarm rules are stored as a JSON array
 * and individual group ids as comma-separated text. When the newer alarm keys are absent, the
 * loaders fall back to the legacy ones. Scheduled alarms and per-group notes are JSON objects that
 * each save rewrites whole, so a save has to receive the complete state. Every setter writes
 * through its own edit block, which by default applies asynchronously.
 */
package schedule.felizius.data

import android.content.Context
import androidx.core.content.edit
import org.json.JSONArray
import org.json.JSONObject
import schedule.felizius.core.logic.AlarmConfig
import schedule.felizius.core.logic.AlarmRule
import schedule.felizius.core.weather.WeatherSettings

/**
 * SharedPreferences «schedule»: настройки пользователя и служебное состояние.
 */
class Prefs(context: Context) {

    /**
     * Uses the application context, so a long-lived Prefs does not hold on to the context it was
     * given.
     */
    private val sp = context.applicationContext.getSharedPreferences("schedule", Context.MODE_PRIVATE)

    fun loadSettings(): UserSettings {
        // A stored 0 means no subgroup. takeIf turns 0 or a negative value into null, and the same
        // value feeds both UserSettings.subgroup and AlarmConfig.
        val sub = sp.getInt(K_SUBGROUP, 0)
        val individual = loadIndividualIds()
        // These defaults apply only to keys never written: notifications, autoshift and icon style
        // are on, alarm and weather are off, and weather uses delay 5, cold -20 and wind 8.
        return UserSettings(
            group = sp.getString(K_GROUP, null),
            subgroup = sub.takeIf { it > 0 },
            plainStyle = sp.getBoolean(K_PLAIN, false),
            notifications = sp.getBoolean(K_NOTIFY, true),
            alarm = AlarmConfig(sp.getBoolean(K_ALARM_ON, false), loadRules(), sp.getBoolean(K_ALARM_SKIP_GENERAL, false), sub.takeIf { it > 0 }, individual),
            alarmAutoShift = sp.getBoolean(K_ALARM_AUTOSHIFT, true),
            weather = WeatherSettings(
                sp.getBoolean(K_WEATHER_ON, false),
                sp.getInt(K_WEATHER_DELAY, 5),
                sp.getInt(K_WEATHER_COLD, -20),
                sp.getInt(K_WEATHER_WIND, 8)
            ),
            styleIcon = sp.getBoolean(K_STYLE_ICON, true)
        )
    }

    fun saveSettings(s: UserSettings) {
        sp.edit {
            putString(K_GROUP, s.group)
            // A null subgroup is saved as 0, which loadSettings reads back as null.
            putInt(K_SUBGROUP, s.subgroup ?: 0)
            putBoolean(K_PLAIN, s.plainStyle)
            putBoolean(K_NOTIFY, s.notifications)
            putBoolean(K_ALARM_ON, s.alarm.enabled)
            // Every save writes alarm_rules, so after the first save the legacy alarm_lead key is
            // never read again.
            putString(K_ALARM_RULES, rulesToJson(s.alarm.rules))
            putBoolean(K_ALARM_SKIP_GENERAL, s.alarm.skipGeneral)
            // An empty set writes "". loadIndividualIds reads that back as an empty set, because
            // split gives [""] and that fails toLongOrNull, and it does not fall back to the
            // legacy key.
            putString(K_ALARM_INDIVIDUAL, s.alarm.individualGroupIds.joinToString(","))
            putBoolean(K_ALARM_AUTOSHIFT, s.alarmAutoShift)
            putBoolean(K_WEATHER_ON, s.weather.enabled)
            putInt(K_WEATHER_DELAY, s.weather.delayMinutes)
            putInt(K_WEATHER_COLD, s.weather.coldBelow)
            putInt(K_WEATHER_WIND, s.weather.windFrom)
            putBoolean(K_STYLE_ICON, s.styleIcon)
        }
    }

    /**
     * Touches only alarm_on and leaves every other setting as it was.
     */
    fun setAlarmEnabled(enabled: Boolean) = sp.edit { putBoolean(K_ALARM_ON, enabled) }

    // Новый формат — CSV в alarm_individual_ids, старый — один Long в alarm_individual.
    private fun loadIndividualIds(): Set<Long> {
        // A CSV value present under the new key, even an empty one, takes priority over the legacy
        // key.
        val csv = sp.getString(K_ALARM_INDIVIDUAL, null)
        // Entries that do not parse are dropped, so " 12, x,7" gives {12, 7}.
        if (csv != null) return csv.split(",").mapNotNull { it.trim().toLongOrNull() }.toSet()
        // старая форма сохранения — только читаем, не удаляем
        val old = runCatching { sp.getLong(K_ALARM_INDIVIDUAL_OLD, -1) }.getOrDefault(-1L)
        // getLong throws if the old key holds a non-Long value. runCatching turns that into -1,
        // and any negative value means no legacy id.
        return if (old >= 0) setOf(old) else emptySet()
    }

    // Без сохранённых правил — одно правило с упреждением из старого ключа alarm_lead.
    private fun loadRules(): List<AlarmRule> {
        // With no saved rules, this returns a single rule with id 1 and the lead from alarm_lead,
        // defaulting to 60.
        val json = sp.getString(K_ALARM_RULES, null) ?: run {
            val legacy = sp.getInt(K_ALARM_LEAD, 60)
            return listOf(AlarmRule(id = 1, leadMinutes = legacy))
        }
        // Malformed JSON gives an empty list, which is replaced below.
        val rules = runCatching {
            val arr = JSONArray(json)
            buildList {
                for (i in 0 until arr.length()) {
                    // Array elements that are not objects are skipped.
                    val o = arr.optJSONObject(i) ?: continue
                    // A missing id defaults to position + 1, so the third element gets id 3. A
                    // missing lead becomes 60 and a missing enabled becomes true.
                    add(AlarmRule(o.optInt("id", i + 1), o.optInt("lead", 60), o.optBoolean("enabled", true)))
                }
            }
        }.getOrDefault(emptyList())
        // An empty or unparseable array still yields one rule with id 1 and AlarmRule's own
        // defaults, so the result is never empty.
        return rules.ifEmpty { listOf(AlarmRule(id = 1)) }
    }

    private fun rulesToJson(rules: List<AlarmRule>): String {
        val arr = JSONArray()
        // Uses the key names id, lead and enabled, which loadRules reads back.
        rules.forEach { arr.put(JSONObject().put("id", it.id).put("lead", it.leadMinutes).put("enabled", it.enabled)) }
        return arr.toString()
    }

    // Поставленные будильники по id: момент срабатывания, текст и начало пары.
    fun scheduledAlarms(): Map<Int, ScheduledAlarm> {
        // The stored object is keyed by alarm id as a decimal string. An absent key or a parse
        // failure gives an empty map.
        val raw = sp.getString(K_ALARM_SET, null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            // Keys that are not integers are skipped, as are values that are not objects.
            json.keys().asSequence().mapNotNull { key ->
                val id = key.toIntOrNull() ?: return@mapNotNull null
                val o = json.optJSONObject(key) ?: return@mapNotNull null
                // Missing at or class_at fields read as 0, and a missing text reads as "".
                id to ScheduledAlarm(o.optLong("at"), o.optString("text"), o.optLong("class_at"))
            }.toMap()
        }.getOrDefault(emptyMap())
    }

    fun saveScheduledAlarms(map: Map<Int, ScheduledAlarm>) {
        val json = JSONObject()
        map.forEach { (id, a) ->
            json.put(
                id.toString(),
                JSONObject()
                    .put("at", a.at)
                    .put("text", a.text)
                    .put("class_at", a.classAt)
            )
        }
        // Replaces the whole stored set, so the caller must pass every alarm it wants kept. An
        // empty map stores "{}".
        sp.edit { putString(K_ALARM_SET, json.toString()) }
    }

    // Текст последнего сработавшего будильника.
    var lastRingText: String
        get() = sp.getString(K_ALARM_LAST_TEXT, "") ?: ""
        set(v) = sp.edit { putString(K_ALARM_LAST_TEXT, v) }

    // Начало пары, для которой будильник пропущен.
    var skippedClassAt: Long
        get() = sp.getLong(K_SKIPPED_CLASS, 0L)
        set(v) = sp.edit { putLong(K_SKIPPED_CLASS, v) }

    // Удаляет устаревший ключ пропуска, если он ещё есть.
    fun dropLegacySkip() {
        // Checking contains first avoids a write when the key is already gone.
        if (sp.contains(K_SKIP_UNTIL_LEGACY)) sp.edit { remove(K_SKIP_UNTIL_LEGACY) }
    }

    // Начало пары последнего сработавшего будильника.
    var lastRingClassAt: Long
        get() = sp.getLong(K_LAST_CLASS_AT, 0L)
        set(v) = sp.edit { putLong(K_LAST_CLASS_AT, v) }

    /**
     * Reads 0 when nothing has been stored yet.
     */
    var lastCheckedVersion: Int
        get() = sp.getInt(K_LAST_VERSION, 0)
        set(v) = sp.edit { putInt(K_LAST_VERSION, v) }

    // Когда последний раз напоминали о полноэкранных уведомлениях.
    var lastFullScreenNudgeAt: Long
        get() = sp.getLong(K_FULLSCREEN_NUDGE_AT, 0L)
        set(v) = sp.edit { putLong(K_FULLSCREEN_NUDGE_AT, v) }

    // Зарегистрированный push-ключ и момент регистрации.
    var registeredKey: String?
        get() = sp.getString(K_REG_KEY, null)
        set(v) = sp.edit { putString(K_REG_KEY, v) }

    var registeredAt: Long
        get() = sp.getLong(K_REG_AT, 0L)
        set(v) = sp.edit { putLong(K_REG_AT, v) }

    /**
     * Each call re-reads and splits the full stored list.
     */
    fun isSeen(id: String): Boolean = id in seenIds()

    fun markSeen(ids: Collection<String>) {
        // Returning early avoids a write when there is nothing to add.
        if (ids.isEmpty()) return
        // храним только последние MAX_SEEN id
        val updated = (seenList() + ids).distinct().takeLast(MAX_SEEN)
        sp.edit { putString(K_SEEN, updated.joinToString("\n")) }
    }

    /**
     * Ids are newline-separated. Empty pieces are filtered out, so a stored "" gives an empty
     * list.
     */
    private fun seenList(): List<String> =
        (sp.getString(K_SEEN, "") ?: "").split('\n').filter { it.isNotEmpty() }

    private fun seenIds(): Set<String> = seenList().toSet()

    // Группа, для которой зафиксирована база изменений; null — базы ещё нет.
    var changesBaselineGroup: String?
        get() = sp.getString(K_BASELINE, null)
        set(v) = sp.edit { putString(K_BASELINE, v) }

    // Локальные пометки на пары в пределах группы.
    fun notes(group: String): Map<String, String> {
        // Each group has its own key, "notes:" plus the group name, so notes never mix between
        // groups.
        val raw = sp.getString("$K_NOTES$group", null) ?: return emptyMap()
        return runCatching {
            val json = JSONObject(raw)
            json.keys().asSequence().associateWith { json.optString(it) }
        }.getOrDefault(emptyMap())
    }

    // Пустой текст — стереть пометку. Длина ограничена NOTE_MAX.
    fun saveNote(group: String, key: String, text: String) {
        val map = notes(group).toMutableMap()
        // Example: "  hi  " is stored as "hi". Text longer than 80 characters is cut after
        // trimming, and blank text deletes the note.
        if (text.isBlank()) map.remove(key) else map[key] = text.trim().take(NOTE_MAX)
        // Rewrites the group's whole note map after the single change.
        sp.edit { putString("$K_NOTES$group", JSONObject(map).toString()) }
    }

    companion object {
        const val NOTE_MAX = 80

        private const val K_NOTES = "notes:"
        private const val K_BASELINE = "changes_baseline"
        private const val K_GROUP = "group"
        private const val K_SUBGROUP = "subgroup"
        private const val K_PLAIN = "plain_style"
        private const val K_NOTIFY = "notifications"
        private const val K_ALARM_ON = "alarm_on"
        private const val K_ALARM_RULES = "alarm_rules"
        private const val K_ALARM_LEAD = "alarm_lead" // старый формат, читается только без alarm_rules
        private const val K_ALARM_INDIVIDUAL = "alarm_individual_ids"
        private const val K_ALARM_INDIVIDUAL_OLD = "alarm_individual" // Long, читаем как одиночный id
        private const val K_ALARM_SKIP_GENERAL = "alarm_skip_general"
        private const val K_ALARM_SET = "alarm_scheduled"
        private const val K_ALARM_LAST_TEXT = "alarm_last_text"
        private const val K_ALARM_AUTOSHIFT = "alarm_autoshift"
        private const val K_SKIPPED_CLASS = "alarm_skipped_class"
        private const val K_SKIP_UNTIL_LEGACY = "alarm_skip_until" // устаревший ключ, удаляется в dropLegacySkip
        private const val K_LAST_CLASS_AT = "alarm_last_class_at"
        private const val K_LAST_VERSION = "last_checked_version"
        private const val K_FULLSCREEN_NUDGE_AT = "fullscreen_nudge_at"
        private const val K_REG_KEY = "push_key"
        private const val K_REG_AT = "push_at"
        private const val K_WEATHER_ON = "weather_on"
        private const val K_WEATHER_DELAY = "weather_delay"
        private const val K_WEATHER_COLD = "weather_cold"
        private const val K_WEATHER_WIND = "weather_wind"
        private const val K_STYLE_ICON = "style_icon"
        private const val K_SEEN = "seen_changes"
        /**
         * Cap on the number of seen ids that markSeen keeps.
         */
        private const val MAX_SEEN = 300
    }
}

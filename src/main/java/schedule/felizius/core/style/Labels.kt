/*
 * Resolves UI strings by key. Each instance holds one merged map of plain strings with theme
 * labels layered on top, and every named property reads through get, so a stored value wins over
 * the built-in FALLBACK text. The constructor is private, so instances come only from build or
 * PLAIN_FALLBACK. lessons picks a plural form from a count instead of reading a fixed key.
 */
package schedule.felizius.core.style

/** Единый источник UI-строк (RU) с фолбэком; кастомные значения подключаются из темы (поле labels). */
class Labels private constructor(private val values: Map<String, String>) {

    /**
     * Lookup order is own value, then FALLBACK, then the raw key. An empty string counts as
     * missing, so a theme cannot blank out a label. A key found nowhere, such as "foo", comes back
     * as "foo".
     */
    operator fun get(key: String): String {
        val v = values[key]
        if (!v.isNullOrEmpty()) return v
        return FALLBACK[key] ?: key
    }

    // блоки колонки
    val changes get() = get("changes")
    val announcements get() = get("announcements")
    val individual get() = get("individual")
    val members get() = get("members")
    val findTeacher get() = get("find_teacher")
    val findGroup get() = get("find_group")
    val legend get() = get("legend")
    // уведомления / заметки
    val notifyOn get() = get("notify_on")
    val notifyDone get() = get("notify_done")
    val noteAdd get() = get("note_add")
    val notePlaceholder get() = get("note_placeholder")
    // вердикты
    val now get() = get("now")
    val nowAt get() = get("now_at")
    val breakTime get() = get("break")
    val noMoreToday get() = get("no_more_today")
    val noneToday get() = get("none_today")
    val untilEnd get() = get("until_end")
    val untilStart get() = get("until_start")
    val nextIs get() = get("next_is")
    val room get() = get("room")
    val remote get() = get("remote")
    val emptyDay get() = get("empty_day")
    val noLessonsWeek get() = get("no_lessons_week")
    val alsoGroups get() = get("also_groups")
    val alsoGroup get() = get("also_group")
    val alsoRoom get() = get("also_room")
    val noTeacherFound get() = get("no_teacher_found")
    val noGroupFound get() = get("no_group_found")
    val noLessonNow get() = get("no_lesson_now")
    val nothingLeftToday get() = get("nothing_left_today")
    /** Склонение «пара/пары/пар» по числу n. */
    fun lessons(n: Int): String {
        // Russian plural rule: a last-two-digit remainder of 11–14 always takes the many form;
        // otherwise a last digit of 1 gives one and 2–4 gives few. For example, n=21 gives m100=21
        // and m10=1, so lesson_one; n=112 gives m100=12, so lesson_many; n=0 falls through to
        // lesson_many.
        val m100 = n % 100; val m10 = n % 10
        return when {
            m100 in 11..14 -> get("lesson_many")
            m10 == 1 -> get("lesson_one")
            m10 in 2..4 -> get("lesson_few")
            else -> get("lesson_many")
        }
    }
    val updatedAt get() = get("updated_at")
    val today get() = get("today")
    val onDay get() = get("on_day")
    val siteTitle get() = get("site_title")
    val weatherTitle get() = get("weather_title")

    /**
     * Some FALLBACK keys, such as history_link, weather_rain and changes_many_body, have no
     * property and are reachable only through get. Texts with {temp}, {wind} or {count} are
     * returned with those markers untouched. In build, map + gives the right-hand map priority on
     * duplicate keys, so theme labels override plain ones. A null style or null labels leaves
     * plain as it is.
     */
    companion object {
        /** Встроенные значения по умолчанию. */
        val FALLBACK: Map<String, String> = mapOf(
            "changes" to "Недавние изменения",
            "announcements" to "Объявления",
            "individual" to "Индивидуальные занятия",
            "members" to "состав",
            "find_teacher" to "Найти преподавателя",
            "find_group" to "Найти поток",
            "history_link" to "история пар за месяц",
            "about_link" to "о сайте",
            "legend" to "жёлтым — общеобразовательные, не всем обязательны",
            "notify_on" to "Уведомлять о заменах",
            "notify_done" to "Уведомления включены",
            "note_add" to "+ заметка",
            "note_placeholder" to "взять флешку…",
            "now" to "идёт сейчас",
            "now_at" to "сейчас:",
            "break" to "перерыв",
            "no_more_today" to "на сегодня пары закончились",
            "none_today" to "сегодня пар нет",
            "until_end" to "до конца",
            "until_start" to "до начала",
            "next_is" to "дальше —",
            "room" to "каб.",
            "remote" to "Дистанционно",
            "empty_day" to "пар нет",
            "no_lessons_week" to "на неделе пар нет",
            "also_groups" to "также у групп",
            "also_group" to "также у группы",
            "also_room" to "в этой аудитории также:",
            "no_teacher_found" to "преподаватель не найден",
            "no_group_found" to "поток не найден",
            "no_lesson_now" to "сейчас пары нет · ближайшая в",
            "nothing_left_today" to "на сегодня пар больше нет",
            "lesson_one" to "пара",
            "lesson_few" to "пары",
            "lesson_many" to "пар",
            "updated_at" to "обновлено в",
            "today" to "Сегодня",
            "on_day" to "Пары на",
            "site_title" to "расписание",
            "weather_title" to "Погода на улице",
            "weather_rain" to "На улице дождь — не забудьте зонтик.",
            "weather_snow" to "На улице снег — обувь по погоде.",
            "weather_cold" to "На улице {temp} по ощущениям — оденьтесь потеплее.",
            "weather_wind" to "Сильный ветер, {wind} м/с — куртку с капюшоном.",
            "changes_many_title" to "Изменений в расписании много",
            "changes_many_body" to "В расписании {count} изменений — откройте приложение.",
        )

        /** Набор без собственных значений — все строки берутся из [FALLBACK]. */
        val PLAIN_FALLBACK: Labels = Labels(emptyMap())

        /** Базовые строки [plain], поверх них — labels темы, если она задана. */
        fun build(plain: Map<String, String>, style: AppStyle?): Labels =
            Labels(plain + (style?.labels ?: emptyMap()))
    }
}

package schedule.felizius.core.logic

import java.time.ZonedDateTime
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.model.IndividualGroup
import schedule.felizius.core.model.ScheduleData

/**
 * Прогнозирует момент следующего подъёма будильника.
 *
 * Первая пара дня — самая ранняя очная пара из основной сетки (с учётом подгруппы и,
 * по настройке, без общеобразовательных дисциплин) и из подключённых индивидуальных групп.
 */
object AlarmPlanner {

    /**
     * Covers today plus a full week. A weekday whose ring time already passed today is then still
     * found at offset 7.
     */
    private const val LOOKAHEAD_DAYS = 8L

    /** Самая ранняя учебная пара дня с учётом подгруппы и подключённых индивидуальных групп. */
    fun firstClassOn(
        day: DayKey,
        data: ScheduleData,
        individualGroups: List<IndividualGroup>,
        config: AlarmConfig,
    ): FirstClass? {
        val all = buildList {
            // Основная сетка: подгруппа пользователя, минус общеобразовательные дисциплины (при выборе)
            // и дистанционные пары.
            for (lesson in data.lessonsOn(day)) {
                Subgroups.slots(lesson)
                    .filter { it.isFor(config.subgroup) }
                    .filterNot { config.skipGeneral && it.isGeneral }
                    .filterNot { it.isRemote }
                    .forEach { add(FirstClass(it.start, it.subject, false)) }
            }
            // Подключённые индивидуальные группы: их очные занятия в этот день.
            individualGroups.filter { it.id in config.individualGroupIds }.forEach { group ->
                group.lessons
                    .filter { it.day == day && !Rooms.isRemote(it.room) }
                    .forEach { lesson ->
                        val time = lesson.time ?: return@forEach
                        add(FirstClass(time, "группа ${group.teacherName}", fromIndividual = true))
                    }
            }
        }
        // Returns null when the day has no in-person class. On a tie, minByOrNull keeps the first
        // added, so the main grid wins over individual groups.
        return all.minByOrNull { it.start }
    }

    /**
     * Следующий подъём правила после [now]: первый день из ближайших [LOOKAHEAD_DAYS],
     * в котором есть пара и момент подъёма ещё впереди.
     */
    fun next(
        data: ScheduleData,
        individualGroups: List<IndividualGroup>,
        config: AlarmConfig,
        rule: AlarmRule,
        now: ZonedDateTime,
    ): AlarmPlan? {
        // Either switch turned off yields no plan.
        if (!config.enabled || !rule.enabled) return null
        // "Today" and class start times are built in COLLEGE_ZONE, whatever zone `now` carries, so
        // dates match the schedule's weekdays.
        val today = now.withZoneSameInstant(COLLEGE_ZONE).toLocalDate()

        // The lazy sequence lets firstOrNull stop at the first matching day, so later days are
        // never evaluated.
        return (0 until LOOKAHEAD_DAYS).asSequence().mapNotNull { offset ->
            val date = today.plusDays(offset)
            val day = DayKey.of(date.dayOfWeek)
            val fc = firstClassOn(day, data, individualGroups, config) ?: return@mapNotNull null
            val classStart = date.atTime(fc.start).atZone(COLLEGE_ZONE)
            // Example: a class at 08:30 with a lead of 60 rings at 07:30 on the same date. A lead
            // of up to 1439 can ring the previous day.
            val ringAt = classStart.minusMinutes(rule.effectiveLead.toLong())
            // Берём только подъём, который ещё впереди; иначе переходим к следующему дню.
            if (ringAt.isAfter(now)) AlarmPlan(rule, ringAt, classStart, day, fc) else null
        }.firstOrNull()
    }

    /**
     * Следующий подъём, но если он привязан к пропущенной паре [skippedClassStart],
     * ищет подъём к следующей паре после неё.
     *
     * Сравнение через `isEqual`: оно сравнивает моменты времени, а `==` у ZonedDateTime
     * учитывает ещё и часовой пояс.
     */
    fun nextSkipping(
        data: ScheduleData,
        individualGroups: List<IndividualGroup>,
        config: AlarmConfig,
        rule: AlarmRule,
        now: ZonedDateTime,
        skippedClassStart: ZonedDateTime?,
    ): AlarmPlan? {
        val plan = next(data, individualGroups, config, rule, now) ?: return null
        if (skippedClassStart != null && plan.classStart.isEqual(skippedClassStart)) {
            // Отсекаем пропущенную пару и берём следующую после неё.
            return next(data, individualGroups, config, rule, plan.classStart)
        }
        return plan
    }

    /** Ближайший прогноз по каждому активному правилу, в хронологическом порядке. */
    fun all(
        data: ScheduleData,
        individualGroups: List<IndividualGroup>,
        config: AlarmConfig,
        now: ZonedDateTime,
        skippedClassStart: ZonedDateTime? = null,
    ): List<AlarmPlan> =
        config.activeRules
            .mapNotNull { nextSkipping(data, individualGroups, config, it, now, skippedClassStart) }
            .sortedBy { it.ringAt }

    /** Ближайший подъём среди всех правил. */
    fun nearest(
        data: ScheduleData,
        individualGroups: List<IndividualGroup>,
        config: AlarmConfig,
        now: ZonedDateTime,
    ): AlarmPlan? = all(data, individualGroups, config, now).firstOrNull()
}

package schedule.felizius.core.logic

/**
 * Чистая логика синхронизации запланированных будильников. Текущий момент
 * передаётся параметром `nowMs`.
 */
object AlarmSync {

    private val TIME = java.time.format.DateTimeFormatter.ofPattern("HH:mm")

    /** Подпись подъёма: «<дисциплина> в <время начала пары>». */
    fun describe(plan: AlarmPlan): String =
        "${plan.firstClass.subject} в ${plan.classStart.format(TIME)}"

    /**
     * Считает актуальную карту запланированного и id, которые надо снять.
     *
     * @param previous      сохранённый набор.
     * @param config        текущие настройки; определяют активные правила.
     * @param plans         уже посчитанные подъёмы по активным правилам.
     * @param keepOld       сохранять ли прошлые записи.
     * @param skippedClassAt epoch-ms пропущенной пары (0 = нет). Сохранённая запись,
     *                       привязанная к ней по `classAt`, не переносится, а считается заново.
     * @param nowMs         текущий момент (epoch ms).
     */
    fun compute(
        previous: Map<Int, SyncEntry>,
        config: AlarmConfig,
        plans: List<AlarmPlan>,
        keepOld: Boolean,
        skippedClassAt: Long,
        nowMs: Long,
    ): SyncResult {
        val byRule = plans.associateBy { it.rule.id }
        val next = mutableMapOf<Int, SyncEntry>()
        for (rule in config.activeRules) {
            // A kept entry that has already rung gives way to the fresh plan.
            val keep = previous[rule.id]?.takeIf { keepOld && it.at > nowMs }
            // Запись, привязанная к пропущенной паре, не сохраняется: подъём берётся из нового прогноза.
            val kept = if (keep != null && skippedClassAt > 0 && keep.classAt == skippedClassAt) null else keep
            if (kept != null) {
                next[rule.id] = kept
                continue
            }
            // With nothing kept and no plan, the rule gets no entry and its id becomes obsolete.
            val plan = byRule[rule.id] ?: continue // нет прогноза — нечего планировать
            next[rule.id] = SyncEntry(
                plan.ringAt.toInstant().toEpochMilli(),
                describe(plan),
                plan.classStart.toInstant().toEpochMilli(),
            )
        }

        // Оставляем только ещё не наступившие подъёмы.
        val survivors = next.filterValues { it.at > nowMs }

        // Obsolete = известные id (сохранённые, все правила настроек и 1..5), которых нет среди оставшихся.
        val known = (previous.keys + config.rules.map { it.id } + (1..5))
        val obsolete = known - survivors.keys

        return SyncResult(survivors, obsolete)
    }
}

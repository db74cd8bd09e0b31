package schedule.felizius.core.logic

/**
 * Настройки будильника: общий выключатель, правила, пропуск общеобразовательных,
 * подгруппа и подключённые индивидуальные группы.
 */
data class AlarmConfig(
    val enabled: Boolean = false,
    val rules: List<AlarmRule> = listOf(AlarmRule(id = 1)),
    val skipGeneral: Boolean = false,
    val subgroup: Int? = null,
    val individualGroupIds: Set<Long> = emptySet(),
) {
    /** Правила, по которым будим: пусто, пока будильник выключен. */
    val activeRules: List<AlarmRule> get() = if (enabled) rules.filter { it.enabled } else emptyList()

    /** Наименьший свободный id для нового правила. */
    fun nextRuleId(): Int = (1..rules.size + 1).first { id -> rules.none { it.id == id } }
}

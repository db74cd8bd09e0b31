package schedule.felizius.core.weather

/**
 * Настройки модуля погоды.
 *
 * @property enabled          включён ли учёт погоды
 * @property delayMinutes     задержка в минутах; [effectiveDelay] ограничивает её
 *                            диапазоном [0..120]
 * @property coldBelow        порог температуры для предупреждения о морозе
 * @property windFrom         порог скорости ветра для предупреждения о ветре
 */
data class WeatherSettings(
    val enabled: Boolean = false,
    val delayMinutes: Int = 5,
    val coldBelow: Int = -20,
    val windFrom: Int = 8,
) {
    /**
     * Computed on each read: -5 gives 0, 300 gives 120, while delayMinutes keeps the raw value.
     */
    val effectiveDelay: Int get() = delayMinutes.coerceIn(0, 120)
}

package schedule.felizius.core.weather

/**
 * Вид погодного предупреждения.
 */
enum class WeatherWarning {
    /**
     * Reordering or renaming entries changes their ordinal and name values.
     */
    RAIN,
    SNOW,
    COLD,
    WIND,
}

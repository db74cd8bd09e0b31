/*
 * Holds a background's gradient layers, skipped strings, opacity and size.
 */
package schedule.felizius.core.style

data class StyleBackground(
    val layers: List<GradientLayer>,
    val skipped: List<String>,
    val opacity: Float,
    val size: String,
)

/*
 * Describes another group that uses the same room as a lesson.
 */
package schedule.felizius.core.model

data class Neighbor(
    val group: String,
    val label: String,
    val subject: String,
) {
    /**
     * For example, group "7A" with label "b" gives "7A (b)", and an empty label gives "7A".
     */
    val displayName: String get() = if (label.isNotEmpty()) "$group ($label)" else group
}

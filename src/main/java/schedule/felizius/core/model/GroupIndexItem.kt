/*
 * Ties a group's number and label to its schedule rows.
 */
package schedule.felizius.core.model

data class GroupIndexItem(
    val number: String,
    val label: String,
    val entries: List<IndexEntry>,
)

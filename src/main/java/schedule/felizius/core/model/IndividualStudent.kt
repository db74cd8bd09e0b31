/*
 * Pairs a student's full name with a free-text note.
 */
package schedule.felizius.core.model

data class IndividualStudent(
    val fullName: String,
    val note: String,
)

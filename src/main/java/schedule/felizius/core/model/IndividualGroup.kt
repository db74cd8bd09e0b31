/*
 * Holds a teacher's individual lessons and students, with students empty by default.
 */
package schedule.felizius.core.model

data class IndividualGroup(
    val id: Long,
    val teacherName: String,
    val lessons: List<IndividualLesson>,
    val students: List<IndividualStudent> = emptyList(),
)

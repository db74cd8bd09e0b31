/*
 * Models one schedule change as a sealed set of five variants, so a `when` over them can be
 * exhaustive without an else branch.
 */
package schedule.felizius.core.model

sealed interface ScheduleChange {
    val meta: ChangeMeta

    /**
     * Starts stay raw strings here; TimeParse.hhmm returns null for any start not shaped H:MM or
     * HH:MM.
     */
    data class Moved(
        override val meta: ChangeMeta,
        val subject: String,
        val fromPeriod: String,
        val fromStart: String,
        val toPeriod: String,
        val toStart: String,
    ) : ScheduleChange

    data class Substituted(
        override val meta: ChangeMeta,
        val period: String,
        val start: String,
        val oldSubject: String,
        val newSubject: String,
    ) : ScheduleChange

    data class Cancelled(
        override val meta: ChangeMeta,
        val period: String,
        val start: String,
        val subject: String,
    ) : ScheduleChange

    data class Added(
        override val meta: ChangeMeta,
        val period: String,
        val start: String,
        val subject: String,
    ) : ScheduleChange

    /**
     * Carries only meta and the raw type string, with no period, start or subject.
     */
    data class Unknown(
        override val meta: ChangeMeta,
        val type: String,
    ) : ScheduleChange
}

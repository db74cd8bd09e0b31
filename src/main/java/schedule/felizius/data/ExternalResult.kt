/*
 * Models an external call's outcome: a response body string, or a failure reason.
 */
package schedule.felizius.data

sealed interface ExternalResult {
    data class Ok(val body: String) : ExternalResult
    data class Failed(val reason: String) : ExternalResult
}

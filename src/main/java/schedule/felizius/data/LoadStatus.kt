/*
 * Names five loading states: LOADING, success, and three distinct failure outcomes.
 */
package schedule.felizius.data

enum class LoadStatus {
    LOADING,
    OK,
    NOT_PAID,
    NOT_FOUND,
    OFFLINE
}

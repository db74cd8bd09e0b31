package schedule.felizius.data

/** Результат запроса к API — явный, а не "успех или исключение". */
sealed interface ApiResult<out T> {
    data class Ok<T>(val value: T) : ApiResult<T>
    /**
     * Typed as Nothing so, through out T, this one object fits every ApiResult<T>.
     */
    data object NotPaid : ApiResult<Nothing>
    data class Failed(val message: String) : ApiResult<Nothing>
    data object NotFound : ApiResult<Nothing>
}

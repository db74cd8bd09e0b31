package schedule.felizius.data

/** Источник загрузки расписания. */
enum class RefreshSource {
    /** Загрузка из интерфейса. */
    UI,

    /** Фоновая проверка. */
    WORKER,

    /** Серверный push. */
    PUSH,
}

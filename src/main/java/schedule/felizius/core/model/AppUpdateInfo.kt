package schedule.felizius.core.model

/**
 * Данные обновления. minVersion больше установленной версии означает
 * принудительное обновление.
 */
data class AppUpdateInfo(
    val latestVersion: Int,
    val minVersion: Int,
    val apkUrl: String,
) {
    fun isUpdateAvailable(installedVersion: Int): Boolean = latestVersion > installedVersion
    /**
     * Strict comparison: with minVersion 5 and installed 5 no update is forced.
     */
    fun isUpdateRequired(installedVersion: Int): Boolean = minVersion > installedVersion
}

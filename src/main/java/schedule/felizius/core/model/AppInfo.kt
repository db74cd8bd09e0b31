/*
 * Bundles group, access, labels, styles, announcements and optional update data into one app-wide
 * value.
 */
package schedule.felizius.core.model

import java.time.LocalDate
import schedule.felizius.core.style.StyleCatalog

data class AppInfo(
    val group: String,
    val specialty: String,
    val access: AccessInfo,
    val plainLabels: Map<String, String>,
    val styles: StyleCatalog,
    val announcements: List<Announcement>,
    val individualGroups: List<IndividualGroup>,
    val update: AppUpdateInfo?,
    val telegramChannel: String = "",
) {
    /**
     * Drops announcements that expired before today, then puts pinned ones first; the sort is
     * stable, so the original order holds within each group.
     */
    fun visibleAnnouncements(today: LocalDate): List<Announcement> =
        announcements.filterNot { it.isExpired(today) }.sortedByDescending { it.isPinned }
}

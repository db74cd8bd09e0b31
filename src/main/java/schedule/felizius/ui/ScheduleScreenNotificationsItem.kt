/*
 * Lazy-list item with a full-width button placed 14dp below the item above; its label offers to
 * turn on notifications about substitutions, and a tap only calls the supplied callback.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class ScheduleScreenNotificationsItem(private val onRequestNotifications: () -> Unit) {
    @Composable fun LazyItemScope.invoke() {
        SiteButton("🔔 Включить уведомления о заменах", onRequestNotifications, modifier = Modifier.fillMaxWidth().padding(top = 14.dp))
    }
}

/*
 * Provides one lazy-list item: a full-width filled SiteButton with a 14 dp top gap, whose click
 * runs the callback given at construction.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Only draws the button; the permission request itself is whatever onRequestFullScreen does,
 * passed straight through as the click handler.
 */
class ScheduleScreenFullScreenItem(private val onRequestFullScreen: () -> Unit) {

    @Composable
    fun LazyItemScope.Content() {
        // With filled = true, SiteButton draws the accent background with bg-coloured text and an
        // accent frame.
        SiteButton(
            text = "⏰ Разрешить показ будильника поверх экрана блокировки",
            onClick = onRequestFullScreen,
            filled = true,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        )
    }
}

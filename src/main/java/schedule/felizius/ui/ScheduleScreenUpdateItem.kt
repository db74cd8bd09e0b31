/*
 * Shows an available app update as a lazy-list item: one full-width filled SiteButton that hands
 * the update's APK link to openUrl, which asks Android to open it in an external app.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import schedule.felizius.core.model.AppUpdateInfo

/**
 * The context is used only when the button is clicked, never during composition.
 */
class ScheduleScreenUpdateItem(private val context: Context,
                               private val update: AppUpdateInfo) {

    @Composable
    fun LazyItemScope.Content() {
        // Clicking opens update.apkUrl with the captured context. The update is fixed at
        // construction, so showing a newer update needs a new instance.
        SiteButton(
            text = "⬇ Доступна новая версия приложения",
            onClick = { openUrl(context, update.apkUrl) },
            filled = true,
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        )
    }
}

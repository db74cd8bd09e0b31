/*
 * Builds the "about the app" settings panel as a lazy-list item, showing the build's version name
 * and code with the API host, and adding a download button only when the supplied app info reports
 * an available update.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.BuildConfig
import schedule.felizius.core.model.AppInfo
import schedule.felizius.data.Api
import schedule.felizius.ui.theme.AppColors

class SettingsAppPanelItem(private val colors: AppColors, private val app: AppInfo?, private val context: Context) {

    @Composable
    operator fun LazyItemScope.invoke() {
        Panel {
            PanelTitle("О приложении")
            Text("Версия ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE}) · " + Api.baseUrl.removePrefix("https://"), modifier = Modifier.padding(top = 6.dp), color = colors.textDim, fontSize = 12.sp)
            val u = app?.update
            // The button is omitted when app or its update is null; otherwise the running version
            // code decides availability.
            if (u != null && u.isUpdateAvailable(BuildConfig.VERSION_CODE)) {
                SiteButton(modifier = Modifier.padding(top = 10.dp), text = "Скачать новую версию", destructive = true, onClick = { openUrl(context, u.apkUrl) })
            }
        }
    }
}

/*
 * Renders a settings panel with one switch that stores the styleIcon flag through the repository
 * and then calls AppIcons.apply, followed by a note about launcher behaviour. The switch takes its
 * checked state from the shared settings State.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.icon.AppIcons
import schedule.felizius.ui.theme.AppColors

// Panel «Иконка приложения»: подмена иконки лаунчера под стиль потока.
internal class AppIconPanelItem(
  private val repo: Repository,
  private val context: Context,
  private val colors: AppColors,
  private val settings: State<UserSettings>
) {

  @Composable
  fun LazyItemScope.Content() {
    Panel {
      PanelTitle("Иконка приложения")
      SettingSwitch("Менять иконку под стиль потока", settings.value.styleIcon, { v ->
        repo.updateSettings { it.copy(styleIcon = v) }
        // Runs after the settings update on every toggle, both on and off, so turning the option
        // off also passes through the icon step.
        AppIcons.apply(context, repo)
      }, "Когда оформление выключено, иконка обычная.")
      Text("Менять иконку умеет не каждый лаунчер: на некоторых она обновится только после перезапуска лаунчера.",
        modifier = Modifier.padding(top = 6.dp), color = colors.textFaint, fontSize = 11.5.sp, lineHeight = 16.sp)
    }
  }
}

/*
 * Renders the appearance section as a single switch that turns the group's own style on or off for
 * this user, labelled with that style's emoji and name.
 */
package schedule.felizius.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import schedule.felizius.core.style.AppStyle
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings

// "Оформление" section of the settings list.
internal class StylePanelItem(
    private val groupStyle: AppStyle,
    private val repo: Repository,
    private val settings: State<UserSettings>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel {
            PanelTitle("Оформление")
            // The switch shows the inverse of plainStyle: checking it stores plainStyle = false,
            // and unchecking it stores true.
            SettingSwitch(
                label = groupStyle.emoji + " " + groupStyle.name,
                checked = !settings.value.plainStyle,
                onCheckedChange = { on -> repo.updateSettings { s -> s.copy(plainStyle = !on) } },
                hint = "Цвета, фон, шрифт и подписи потока. Выключенное оформление — только у вас.",
            )
        }
    }
}

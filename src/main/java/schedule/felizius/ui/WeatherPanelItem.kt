/*
 * Renders the weather-warning settings panel: a master switch and, only while it is on, three
 * numeric thresholds, a preview button with its result text, and a note on the weather source.
 * Every control writes back through repo.updateSettings by copying the nested weather object, so
 * the other settings fields are carried over unchanged. The preview button puts a placeholder into
 * the shared weatherMessage state and launches loadWeatherMessage in the supplied coroutine scope.
 * The text below the button shows whatever that state holds.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.lazy.LazyItemScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.AppColors

// Panel «Погода к выходу»: вкл/выкл, порог отсрочки, «холодно по ощущениям», ветер,
// предпросмотр сообщения и источник погоды.
internal class WeatherPanelItem(
  private val repo: Repository,
  private val scope: CoroutineScope,
  private val context: Context,
  private val colors: AppColors,
  private val settings: State<UserSettings>,
  private val weatherMessage: MutableState<String?>
) {

  @Composable
  fun LazyItemScope.Content() {
    Panel {
      PanelTitle("Погода к выходу")
      // w is only a snapshot for display; each update lambda copies from the s it receives, not
      // from w.
      val w = settings.value.weather
      SettingSwitch("Предупреждать о погоде", w.enabled, { v -> repo.updateSettings { s -> s.copy(weather = s.weather.copy(enabled = v)) } },
        "После будильника: дождь, мороз или сильный ветер. Температура — по ощущениям.")
      // The detailed controls are hidden while warnings are off, but their stored values stay in
      // settings.
      if (w.enabled) {
        NumberSetting("Показывать через", "мин после будильника", w.delayMinutes, 0..120, { v ->
          repo.updateSettings { s -> s.copy(weather = s.weather.copy(delayMinutes = v)) }
        })
        // Range is -60..10 °C, and this is the only setting that passes the extra true argument.
        NumberSetting("Считать холодным, если по ощущениям ниже", "°C", w.coldBelow, -60..10, { v ->
          repo.updateSettings { s -> s.copy(weather = s.weather.copy(coldBelow = v)) }
        }, true)
        NumberSetting("Предупреждать о ветре от", "м/с", w.windFrom, 1..40, { v ->
          repo.updateSettings { s -> s.copy(weather = s.weather.copy(windFrom = v)) }
        })

        // The placeholder is set synchronously before the coroutine starts, so it appears at once,
        // and every press starts a new load.
        SiteButton("Посмотреть, что за окном", onClick = {
          weatherMessage.value = "Смотрю…"
          scope.launch { loadWeatherMessage(context, weatherMessage) }
        }, modifier = Modifier.padding(top = 10.dp))
        // While the state is null, such as before the first press, no message line is drawn.
        weatherMessage.value?.let {
          Text(it, modifier = Modifier.padding(top = 6.dp), color = colors.textDim, fontSize = 12.5.sp)
        }

        Text("Погода по Томску из Open-Meteo, при недоступности — из met.no; геолокация не нужна. Формулировки зависят от выбранного стиля.",
          modifier = Modifier.padding(top = 6.dp), color = colors.textFaint, fontSize = 11.5.sp, lineHeight = 16.sp)
      }
    }
  }
}

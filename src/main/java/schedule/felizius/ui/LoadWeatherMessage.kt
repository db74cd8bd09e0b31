/*
 * Gets the current weather description on the IO dispatcher and then writes it into the Compose
 * state in the caller's coroutine context.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import schedule.felizius.data.WeatherSource

internal suspend fun loadWeatherMessage(
    context: Context,
    weatherMessage: MutableState<String?>
) {
    val message = withContext(Dispatchers.IO) { WeatherSource.describeNow(context) }
    weatherMessage.value = message
}

/*
 * Shows the ring screen over the lock screen with the current time, a fixed heading, the alarm
 * text from AlarmRingService, and buttons to dismiss or snooze. Style and labels come from the
 * repository snapshot, read once in onCreate. A coroutine watches AlarmRingService.ringing and
 * closes the screen once a ring it has seen stops, so the screen also goes away when ringing ends
 * elsewhere. Each button also closes the screen itself after calling the service.
 */
package schedule.felizius.alarm

import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import schedule.felizius.data.Repository
import schedule.felizius.ui.SiteButton
import schedule.felizius.ui.rememberCollegeNow
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts
import schedule.felizius.ui.theme.ScheduleTheme
import schedule.felizius.ui.theme.styleBackground

class AlarmRingActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Called before setContent so the window flags are in place before anything is drawn.
        showOverLockScreen()
        // Стиль и подписи экрана звонка берём из репозитория.
        val repo = Repository.get(this)
        val appStyle = repo.styleFor()
        // With no app in the snapshot, the plain labels fall back to empty.
        val plainLabels = repo.snapshot.value.app?.plainLabels.orEmpty()

        // The theme gets the style and labels read above, so they stay fixed while the screen is
        // open.
        setContent {
            ScheduleTheme(appStyle, plainLabels) {
                val colors = LocalAppColors.current
                val fonts = LocalFonts.current
                // The clock text below is recomposed whenever this state changes.
                val now by rememberCollegeNow()

                // Любое завершение звона закрывает активити; закрываемся только
                // после того, как звон был замечен, чтобы не среагировать на
                // начальное значение false.
                LaunchedEffect(Unit) {
                    // Local to the effect. With Unit as its key, the effect is set up once and is
                    // not restarted on recomposition.
                    var wasRinging = false
                    AlarmRingService.ringing.collect { ringing ->
                        if (ringing) {
                            wasRinging = true
                        } else if (wasRinging) {
                            finish()
                        }
                    }
                }

                // The background is drawn before safeDrawingPadding, so it fills behind the system
                // bars while the content stays inside them.
                Column(
                    modifier = Modifier
                        .fillMaxSize()
                        .styleBackground(colors, appStyle?.background)
                        .safeDrawingPadding()
                        .padding(horizontal = 28.dp, vertical = 40.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center,
                ) {
                    // HH:mm is 24-hour, so 7:05 pm shows as 19:05.
                    Text(
                        text = now.format(DateTimeFormatter.ofPattern("HH:mm")),
                        color = colors.accent,
                        fontSize = 72.sp,
                        fontWeight = FontWeight.Medium,
                        fontFamily = fonts.mono,
                    )
                    Text(
                        text = "Пора вставать",
                        modifier = Modifier.padding(top = 12.dp),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = fonts.heading,
                    )
                    val text = AlarmRingService.lastText
                    // An empty text hides this line entirely.
                    if (text.isNotEmpty()) {
                        Text(
                            text = text,
                            modifier = Modifier.padding(top = 8.dp),
                            color = colors.textDim,
                            fontSize = 16.sp,
                            textAlign = TextAlign.Center,
                        )
                    }
                    Spacer(Modifier.height(48.dp))
                    // Finishes right away instead of waiting for the ringing flow to turn false.
                    SiteButton(
                        text = "Выключить",
                        onClick = {
                            AlarmRingService.dismiss(this@AlarmRingActivity)
                            finish()
                        },
                        modifier = Modifier.fillMaxWidth(),
                        filled = true,
                    )
                    // Like dismiss, it closes the screen itself without waiting for the ringing
                    // flow.
                    SiteButton(
                        text = "Отложить на 5 мин",
                        onClick = {
                            AlarmRingService.snooze(this@AlarmRingActivity)
                            finish()
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 12.dp),
                    )
                }
            }
        }
    }

    /**
     * Android 8.1 and later use the activity's own lock-screen and turn-screen-on methods. Older
     * versions set the equivalent deprecated window flags.
     */
    private fun showOverLockScreen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Applied on every version, keeping the display on while this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }
}

package schedule.felizius.ui

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import schedule.felizius.push.PushRegistrar

class MainActivity : ComponentActivity() {

    private val repo by lazy { Repository.get(this) }
    private val openDay = MutableStateFlow<String?>(null)
    private val showLesson = MutableStateFlow(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        openDay.value = intent?.getStringExtra("day")
        setContent { AppRoot(repo, openDay, showLesson) }
        // Periodic reconciliation while the activity is started.
        lifecycleScope.launch {
            // Runs the loop only while started; stopping cancels it mid-delay, and each restart
            // refreshes immediately before waiting again.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                while (true) {
                    // With no group chosen nothing is refreshed, but the loop keeps polling so a
                    // later selection is picked up within one interval.
                    if (repo.settings.value.group != null) {
                        repo.refresh(RefreshSource.UI)
                        PushRegistrar.sync(applicationContext)
                    }
                    delay(REFRESH_EVERY_MS)
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // A new intent without a day extra leaves the currently open day unchanged.
        intent.getStringExtra("day")?.let { openDay.value = it }
    }

    private companion object {
        /**
         * 3 * 60 * 1000 = 180000 ms, three minutes.
         */
        const val REFRESH_EVERY_MS = 3L * 60 * 1000
    }
}

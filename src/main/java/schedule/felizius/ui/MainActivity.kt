package schedule.felizius.ui

import android.Manifest
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import java.time.LocalDateTime
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import schedule.felizius.BuildConfig
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.data.LoadStatus
import schedule.felizius.data.Notifications
import schedule.felizius.data.Permissions
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import schedule.felizius.push.PushRegistrar
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.ScheduleTheme
import schedule.felizius.ui.theme.styleBackground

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
        // Only on a first start: a recreated activity keeps the day chosen since.
        if (savedInstanceState == null) openDay.value = intent?.getStringExtra(Notifications.EXTRA_DAY)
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
        intent.getStringExtra(Notifications.EXTRA_DAY)?.let { openDay.value = it }
    }

    private companion object {
        /**
         * 3 * 60 * 1000 = 180000 ms, three minutes.
         */
        const val REFRESH_EVERY_MS = 3L * 60 * 1000
    }
}

@Composable
fun AppRoot(
    repository: Repository,
    openDay: MutableStateFlow<String?>,
    showLesson: MutableStateFlow<Boolean>,
) {
    val settings by repository.settings.collectAsState()
    val snapshot by repository.snapshot.collectAsState()
    val context = LocalContext.current

    val nowState = rememberCollegeNow()
    // Derived from the clock so that readers of `today` change only when the date does, not on
    // every second.
    val today by remember { derivedStateOf { nowState.value.toLocalDate() } }
    // Pure resolved value; keyed to the date as well, so it updates on midnight rollover.
    val appStyle = remember(snapshot.app, settings.plainStyle, today) {
        snapshot.app?.styles?.resolve(today, settings.plainStyle)
    }
    var screen by rememberSaveable { mutableStateOf(Screen.MAIN) }

    // Any sub-screen (Settings/History) behaves like the top bar's back arrow.
    // At MAIN the handler is disabled, so back is the default one (exit via gesture).
    BackHandler(enabled = screen != Screen.MAIN) { screen = Screen.MAIN }

    // The user may have granted the permission in system settings — bump the tick on each return.
    var permissionTick by remember { mutableIntStateOf(0) }
    LifecycleResumeEffect(Unit) {
        // Every resume counts, including the first, which triggers a re-check of both permissions.
        permissionTick++
        onPauseOrDispose {} // adds to tick, no need to reset
    }
    // Once at launch — re-check the permission after a short delay.
    LaunchedEffect(Unit) {
        delay(1500)
        permissionTick++
    }
    // Read the tick so the permission checks below re-run whenever it changes.
    permissionTick
    // Ask for POST_NOTIFICATIONS once a group is selected and notifications are enabled.
    val showNotifPrompt = settings.notifications &&
        PermissionState.needsNotificationRequest(context)
    // Reads the permission on each recomposition, so it follows the tick above.
    val showFullScreenCard = !Permissions.hasFullScreenIntent(context)
    // Once and without spam: after returning without permission — a link in the card, but not "reopening" the dialog on every return
    val askPermission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { permissionTick++ }
    // Saveable, so a rotation or a recreated activity does not launch the dialog again. The card's
    // link still launches it directly.
    var askedOnce by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(settings.group, showNotifPrompt) {
        if (settings.group != null && showNotifPrompt && !askedOnce) {
            askedOnce = true
            askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
    val wantLessonDetails by showLesson.collectAsState()

    ScheduleTheme(appStyle, snapshot.app?.plainLabels ?: emptyMap()) {
        val colors = LocalAppColors.current
        // The flag is set from outside, but the dialog appears only once a group is selected.
        if (wantLessonDetails && settings.group != null) {
            LessonDetailsDialog(
                data = snapshot.schedule,
                nowState = nowState,
                onDismiss = { showLesson.value = false },
            )
        }

        Box(
            modifier = Modifier
                .fillMaxSize()
                .styleBackground(colors, appStyle?.background)
                // Keeps the content away from the display cutout and the system bars.
                .safeDrawingPadding()
        ) {
            val group = settings.group
            val update = snapshot.app?.update
            // Order decides which screen wins: no group means onboarding, a required update
            // outranks every load status, and only then do the blocked states apply.
            when {
                group == null -> OnboardingScreen(repository)
                // Update required — checked before everything else.
                update != null && update.isUpdateRequired(BuildConfig.VERSION_CODE) ->
                    UpdateRequiredScreen(update)
                snapshot.status == LoadStatus.NOT_PAID ->
                    BlockedScreen(repository, group, LoadStatus.NOT_PAID)
                // A NOT_FOUND status with a schedule already loaded still shows that schedule, not
                // the blocked screen.
                snapshot.status == LoadStatus.NOT_FOUND && snapshot.schedule == null ->
                    BlockedScreen(repository, group, LoadStatus.NOT_FOUND)
                // Settings and History are reached only when nothing above blocks, but `screen`
                // keeps its value while blocked.
                screen == Screen.SETTINGS -> {
                    SettingsScreen(repository, onBack = { screen = Screen.MAIN })
                }
                screen == Screen.HISTORY -> {
                    HistoryScreen(repository, onBack = { screen = Screen.MAIN })
                }
                else -> ScheduleScreen(
                    repository = repository,
                    snapshot = snapshot,
                    settings = settings,
                    now = nowState,
                    openDay = openDay,
                    showNotificationLink = showNotifPrompt,
                    onEnableNotifications = {
                        askPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
                    },
                    showFullScreenCard = showFullScreenCard,
                    onOpenFullScreenSettings = { openFullScreenSettings(context) },
                    onOpenSettings = { screen = Screen.SETTINGS },
                    onOpenHistory = { screen = Screen.HISTORY },
                    onPlainLessonClick = { showLesson.value = true },
                )
            }
        }
    }
}

/** The college clock for the whole app. Keyed to the second edge via System.currentTimeMillis():
 *  one state, one delay — not `delay(1000)`, which would drift by the pass duration every cycle. */
@Composable
internal fun rememberCollegeNow(): State<LocalDateTime> {
    // Seeded with the current time so the first frame has a value before the loop's first tick.
    val now = remember { mutableStateOf(LocalDateTime.now(COLLEGE_ZONE)) }
    LaunchedEffect(Unit) {
        while (true) {
            // Waits only until the next whole second, so each tick lands on the second edge: at
            // 12:00:00.250 the delay is 750 ms. The delay is always 1 to 1000 ms, and a full 1000
            // ms right on an edge.
            delay(1000 - System.currentTimeMillis() % 1000)
            now.value = LocalDateTime.now(COLLEGE_ZONE)
        }
    }
    return now
}

/**
 * Private to this file. An exhaustive when over it must cover all three values.
 */
private enum class Screen { MAIN, SETTINGS, HISTORY }

/*
 * Builds the settings screen as one lazy list of panels that read the Repository's settings and
 * snapshot flows as Compose state. A refresh counter is bumped on every resume and after the
 * notification permission request. That counter keys the remembered permission state and
 * scheduled-alarm list, so both are read again when the user comes back from system screens. The
 * helper functions at the end open system settings pages with FLAG_ACTIVITY_NEW_TASK inside
 * runCatching. A missing target activity is therefore swallowed instead of thrown.
 */
package schedule.felizius.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import java.time.LocalDate
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.core.logic.AlarmRule
import schedule.felizius.core.model.AppInfo
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.AppColors
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts

@Composable
fun SettingsScreen(repo: Repository, onBack: () -> Unit) {
    val c = LocalAppColors.current
    val context = LocalContext.current
    // Kept as a State object rather than a delegated value, so it can be handed to the panels
    // below, which read .value themselves.
    val settings = repo.settings.collectAsState()
    val snapshot by repo.snapshot.collectAsState()
    val app = snapshot.app

    // триггер пересчёта состояний при возврате из системных Настроек
    var refreshKey by remember { mutableIntStateOf(0) }
    // Each resume increments refreshKey, which keys the two remember blocks below, so a permission
    // changed in system Settings shows up on return; the pause/dispose part does nothing.
    LifecycleResumeEffect(Unit) { refreshKey++; onPauseOrDispose { } }
    // Permission state is read again only when refreshKey or the settings value changes; between
    // those, the remembered result is reused on recomposition.
    val perms = remember(refreshKey, settings.value) { PermissionState.read(context) }
    // Scheduled alarms are read from prefs again whenever the refresh key, the settings or the
    // snapshot changes.
    val alarms = remember(refreshKey, settings.value, snapshot) { repo.prefs.scheduledAlarms() }

    // The granted/denied result is ignored; bumping refreshKey makes the next composition read the
    // permission state afresh either way.
    val notifLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { refreshKey++ }

    // Held here and passed into AppInfoCard with a setter, so the card itself stores no state.
    var confirmMuteAll by remember { mutableStateOf(false) }
    // alarmsMessage and reminderMessage are passed down as MutableState so the alarm and weather
    // panels can both set and show them.
    val alarmsMessage = remember { mutableStateOf<String?>(null) }
    val reminderMessage = remember { mutableStateOf<String?>(null) }
    // Scope bound to this composition; coroutines WeatherPanelItem launches on it are cancelled
    // when the screen leaves composition.
    val scope = rememberCoroutineScope()

    LazyColumn(
        modifier = Modifier
            .fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 48.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        item { SettingsHeader(c, onBack) }

        item {
            AppInfoCard(app, c, settings, confirmMuteAll = confirmMuteAll,
                onConfirmMuteAllChange = { confirmMuteAll = it },
                repository = repo, onBack = onBack)
        }
        item { SubgroupPanelItem(c, repo, settings)(this) }
        // The style is resolved for today's date in COLLEGE_ZONE. The style and icon sections are
        // left out when there is no app or no style for that day.
        val style = app?.styles?.resolve(LocalDate.now(COLLEGE_ZONE), false)
        // LocalDate.now is read on each recomposition, so the style follows the current day in
        // COLLEGE_ZONE.
        if (style != null) item { StylePanelItem(style, repo, settings)(this) }
        if (style != null) item { with(AppIconPanelItem(repo, context, c, settings)) { Content() } }
        item { NotificationsPanelItem(repo, context, perms, notifLauncher, settings) }

        item {
            AlarmPanelItem(
                repo = repo,
                app = app,
                colors = c,
                scheduled = alarms,
                permissions = perms,
                context = context,
                settings = settings,
                testMessage = alarmsMessage,
            )
        }

        item {
            with(WeatherPanelItem(repo, scope, context, c, settings, reminderMessage)) { Content() }
        }

        item { with(SettingsAppPanelItem(c, app, context)) { invoke() } }
    }
}

@Composable
private fun SettingsHeader(c: AppColors, onBack: () -> Unit) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before clickable so the ripple is rounded; the end padding comes after it, so
        // the gap to the title is part of the touch area.
        Text(
            "←",
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onBack)
                .padding(end = 12.dp),
            color = c.textDim,
            fontSize = 20.sp,
        )
        Text("Настройки", fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalFonts.current.heading)
    }
}

/**
 * The group and its specialty, changing the group, and "mute all": the first tap only sets
 * confirmMuteAll, the second turns off change notifications, the alarm and the weather.
 */
@Composable
private fun AppInfoCard(
    app: AppInfo?, c: AppColors, settings: State<UserSettings>,
    confirmMuteAll: Boolean, onConfirmMuteAllChange: (Boolean) -> Unit,
    repository: Repository, onBack: () -> Unit,
) {
    Panel {
        PanelTitle("Поток")
        // Group name comes from the snapshot when there is one, then from the saved settings, else
        // an empty string.
        Text(app?.group ?: settings.value.group.orEmpty(), fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            fontFamily = LocalFonts.current.heading)
        // The specialty line is shown only when it is non-null and non-empty.
        app?.specialty?.takeIf { it.isNotEmpty() }?.let {
            Text(it, modifier = Modifier.padding(top = 2.dp), color = c.textDim, fontSize = 13.sp)
        }
        Row(modifier = Modifier.padding(top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // With the group forgotten, going back leads to the onboarding screen.
            SiteButton("Сменить поток", onClick = { repository.forgetGroup(); onBack() })
            // Hidden while the confirmation is open, so the mute can only be completed through the
            // "Да, выключить" button.
            if (!confirmMuteAll) SiteButton("Выключить всё", onClick = { onConfirmMuteAllChange(true) })
        }
        if (confirmMuteAll) {
            Warning("Выключить уведомления о заменах, будильник и погоду? Включить их снова можно ниже.")
            Row(modifier = Modifier.padding(top = 10.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // One updateSettings call switches off all three together; copy keeps every other
                // alarm and weather field as it was, and the confirmation is then closed.
                SiteButton("Да, выключить", onClick = {
                    repository.updateSettings { s ->
                        s.copy(notifications = false, alarm = s.alarm.copy(enabled = false),
                            weather = s.weather.copy(enabled = false))
                    }
                    onConfirmMuteAllChange(false)
                }, destructive = true)
                // Cancel only closes the confirmation; settings stay untouched.
                SiteButton("Отмена", onClick = { onConfirmMuteAllChange(false) })
            }
        }
    }
}

@Composable
internal fun NumberSetting(
    label: String, unit: String, value: Int, range: IntRange,
    onChange: (Int) -> Unit, allowNegative: Boolean = false,
) {
    val c = LocalAppColors.current
    // value seeds the text only on first composition, because remember has no key; after that the
    // field keeps its own text.
    var text by remember { mutableStateOf(value.toString()) }
    Column(modifier = Modifier.padding(top = 10.dp)) {
        Text(label, fontSize = 14.sp)
        Row(modifier = Modifier.padding(top = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            SiteInput(
                value = text,
                onValueChange = { raw ->
                    val prefix = if (allowNegative && raw.startsWith("-")) "-" else ""
                    val digits = raw.filter { it.isDigit() }.take(3)
                    text = prefix + digits
                    text.toIntOrNull()?.let { onChange(it.coerceIn(range.first, range.last)) }
                },
                modifier = Modifier.width(72.dp),
                keyboardType = KeyboardType.Number, imeAction = ImeAction.Done, placeholder = "0",
            )
            Text(unit, modifier = Modifier.padding(start = 8.dp), color = c.textDim, fontSize = 13.sp)
        }
    }
}

// ── строка одного кастомного звонка ─────────────────────────────────────────

@Composable
internal fun AlarmRuleRow(
    rule: AlarmRule,
    showDelete: Boolean,
    nextPing: Long?,
    onChange: (AlarmRule) -> Unit,
    onDelete: () -> Unit,
) {
    val c = LocalAppColors.current
    // Lead time is split into hours and minutes, e.g. 135 gives "2" and "15". Keying on rule.id
    // resets the fields only when a different rule takes this row.
    val h = remember(rule.id) { mutableStateOf((rule.leadMinutes / 60).toString()) }
    val m = remember(rule.id) { mutableStateOf((rule.leadMinutes % 60).toString()) }
    Column(modifier = Modifier.padding(vertical = 8.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("за", modifier = Modifier.padding(end = 8.dp), color = c.textDim, fontSize = 13.sp)
            SiteInput(
                value = h.value,
                onValueChange = { v ->
                    h.value = v.filter { it.isDigit() }.take(2)
                    commitAlarm(onChange, rule, h, m)
                },
                modifier = Modifier.width(52.dp),
                keyboardType = KeyboardType.Number, imeAction = ImeAction.Next, placeholder = "0",
            )
            Text("ч", modifier = Modifier.padding(horizontal = 6.dp), color = c.textDim, fontSize = 13.sp)
            SiteInput(
                value = m.value,
                onValueChange = { v ->
                    m.value = v.filter { it.isDigit() }.take(2)
                    commitAlarm(onChange, rule, h, m)
                },
                modifier = Modifier.width(52.dp),
                keyboardType = KeyboardType.Number, imeAction = ImeAction.Done, placeholder = "0",
            )
            Text("мин", modifier = Modifier.padding(start = 6.dp), color = c.textDim, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            // The switch changes only enabled; leadMinutes stays as it is.
            Switch(
                checked = rule.enabled, onCheckedChange = { onChange(rule.copy(enabled = it)) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = c.bg, checkedTrackColor = c.accent,
                    uncheckedThumbColor = c.textDim, uncheckedTrackColor = c.panel2,
                    uncheckedBorderColor = c.border,
                ),
            )
        }
        Row(modifier = Modifier.padding(top = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            Text(
                when {
                    !rule.enabled -> "выключен"
                    nextPing != null -> "ближайший звонок в ${AlarmScheduler.formatTime(nextPing)}"
                    else -> "пока не поставлен"
                },
                modifier = Modifier.weight(1f), color = c.textFaint, fontSize = 11.5.sp,
            )
            if (showDelete) SiteButton("удалить", onClick = onDelete, destructive = true)
        }
    }
}

/**
 * Both fields are parsed again from their raw text, not from the rule, so the result reflects
 * exactly what is typed now.
 */
private fun commitAlarm(
    onChange: (AlarmRule) -> Unit,
    rule: AlarmRule,
    h: MutableState<String>,
    m: MutableState<String>,
) {
    // Hours are clamped to 0..23 and minutes to 0..59, and empty text counts as 0. Example: "30"
    // and "75" give 23*60+59 = 1439, and "" with "5" gives 5. The fields keep showing the raw
    // text.
    val hh = h.value.toIntOrNull()?.coerceIn(0, 23) ?: 0
    val mm = m.value.toIntOrNull()?.coerceIn(0, 59) ?: 0
    onChange(rule.copy(leadMinutes = hh * 60 + mm))
}

@Composable
internal fun Warning(text: String) {
    val c = LocalAppColors.current
    // The background is drawn before the border. The last padding lies inside both, so the text
    // sits 10dp in from the border.
    Text(
        text,
        modifier = Modifier
            .padding(top = 10.dp)
            .fillMaxWidth()
            .background(c.bg, RoundedCornerShape(7.dp))
            .border(1.dp, c.border, RoundedCornerShape(7.dp))
            .padding(10.dp),
        fontSize = 12.sp, color = c.generalEd,
    )
}

// ──────────────────────────────────────────────────────────────────────────
// helpers
// ──────────────────────────────────────────────────────────────────────────

private fun packageUri(context: Context): Uri =
    Uri.parse("package:${context.packageName}")

/**
 * NEW_TASK lets a non-Activity context start the screen. runCatching drops any failure, such as no
 * activity handling the action.
 */
fun openAppNotificationSettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * The exact-alarm request screen exists only from API 31 (S); below that nothing happens. The
 * package URI opens this app's own entry.
 */
internal fun openExactAlarmSettings(context: Context) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM, packageUri(context))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

fun openFullScreenSettings(context: Context) {
    // The action exists only from API 34. Below that the call does nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        // Any failure to start the screen is swallowed, as in the other helpers.
        runCatching {
            context.startActivity(
                Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
            )
        }
    }
}

/**
 * Opens the system-wide list of battery optimization exceptions. No package URI is passed, so the
 * user finds the app in that list themselves.
 */
@SuppressLint("BatteryLife")
internal fun openBatterySettings(context: Context) {
    runCatching {
        context.startActivity(
            Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

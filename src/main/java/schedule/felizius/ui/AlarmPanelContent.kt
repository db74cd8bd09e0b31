/*
 * Renders the alarm settings panel as a `ColumnScope` extension on a class that only holds its
 * inputs. Every control reads the current values from `settings` and writes a modified copy back
 * through `repo.updateSettings`. The panel itself keeps no state apart from `testMessage`, which
 * the caller owns. `scheduled`, keyed by rule id, supplies each rule's next ring time and the list
 * of upcoming rings. `permissions` decides which warnings and buttons appear.
 */
package schedule.felizius.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.core.logic.AlarmRule
import schedule.felizius.core.model.AppInfo
import schedule.felizius.data.Repository
import schedule.felizius.data.ScheduledAlarm
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.AppColors

/** Содержимое панели настроек будильника на экране настроек. */
internal class AlarmPanelContent(
    private val repo: Repository,
    private val app: AppInfo?,
    private val colors: AppColors,
    private val scheduled: Map<Int, ScheduledAlarm>,
    private val permissions: PermissionState,
    private val context: Context,
    private val settings: State<UserSettings>,
    private val testMessage: MutableState<String?>,
) {

    /**
     * Must be called inside `with(instance)` from a Column scope, as `AlarmPanelItem` does. The
     * class is rebuilt on every composition, so nothing stored in it survives.
     */
    @OptIn(ExperimentalLayoutApi::class)
    @Composable
    fun ColumnScope.Content() {

    PanelTitle("Будильник до первой пары")

    // When this is off, `AlarmConfig.activeRules` returns an empty list whatever the individual
    // rules say.
    SettingSwitch(
        label = "Будить перед первой парой",
        checked = settings.value.alarm.enabled,
        onCheckedChange = { value ->
            repo.updateSettings { it.copy(alarm = it.alarm.copy(enabled = value)) }
        },
        hint = "Этим же выключателем управляют плитка в шторке и кнопка на виджете."
    )

    Text(
        "Будильники",
        modifier = Modifier.padding(top = 12.dp, bottom = 4.dp),
        fontSize = 14.sp
    )
    // The index is used only to place a divider between rows. `nextPing` is null for a rule with
    // no entry in `scheduled`. Deletion removes the rule by id, so the other rules keep their
    // order.
    settings.value.alarm.rules.forEachIndexed { index, rule ->
        if (index > 0) Divider()
        // Deleting is offered only while more than one rule exists, so this screen can never empty
        // the list.
        AlarmRuleRow(
            rule = rule,
            showDelete = settings.value.alarm.rules.size > 1,
            nextPing = scheduled[rule.id]?.at,
            onChange = { updated ->
                repo.updateSettings { s ->
                    s.copy(alarm = s.alarm.copy(rules = s.alarm.rules.map {
                        // Matches by id, so only the edited rule is replaced and the others keep
                        // their position.
                        if (it.id == updated.id) updated else it
                    }))
                }
            },
            onDelete = {
                repo.updateSettings { s ->
                    s.copy(alarm = s.alarm.copy(rules = s.alarm.rules.filter { it.id != rule.id }))
                }
            }
        )
    }
    // Caps the list at 5 rules by hiding the add button. Rules already stored beyond that are
    // still listed.
    if (settings.value.alarm.rules.size < 5) {
        // The new rule gets `nextRuleId()`, the smallest positive id not in use. With ids 1 and 3
        // it gets 2, so an id freed by a delete is handed to the next added rule.
        SiteButton(
            text = "+ ещё будильник",
            // The new lead is 15 minutes less than the smallest existing lead, floored at 0. Leads
            // 60 and 45 give 30, no rules give 45, and a smallest lead of 10 gives 0. Repeated adds
            // at 0 keep producing 0, so two rules can share a lead.
            onClick = {
                repo.updateSettings { s ->
                    val lastLead = s.alarm.rules.minOfOrNull { it.leadMinutes } ?: 60
                    // Новый будильник на 15 минут ближе к паре, чем самый близкий к ней из имеющихся.
                    val newLead = (lastLead - 15).coerceAtLeast(0)
                    // The new rule is appended, so the list keeps insertion order rather than lead
                    // order.
                    s.copy(alarm = s.alarm.copy(rules = s.alarm.rules +
                        AlarmRule(id = s.alarm.nextRuleId(), leadMinutes = newLead)))
                }
            },
            modifier = Modifier.padding(top = 10.dp)
        )
    }

    Divider(modifier = Modifier.padding(top = 12.dp))
    // Stored inside the alarm config, next to the rules.
    SettingSwitch(
        label = "Не считать общеобразовательные первой парой",
        checked = settings.value.alarm.skipGeneral,
        onCheckedChange = { value ->
            repo.updateSettings { it.copy(alarm = it.alarm.copy(skipGeneral = value)) }
        },
        hint = "Если первая пара — физика, а первая профильная в 11:30, будильники ориентируются на 11:30."
    )
    // Unlike the switches above, this is a top-level setting (`alarmAutoShift`), not part of
    // `alarm`.
    SettingSwitch(
        label = "Сдвигать будильники при заменах",
        checked = settings.value.alarmAutoShift,
        onCheckedChange = { value ->
            repo.updateSettings { it.copy(alarmAutoShift = value) }
        },
        hint = "Если первую пару отменили или перенесли — время переставится само, придёт уведомление."
    )

    // A null app or no groups hides the whole individual-lessons section.
    val groups = app?.individualGroups.orEmpty()
    if (groups.isNotEmpty()) {
        Text(
            "Учитывать индивидуальные занятия",
            modifier = Modifier.padding(top = 8.dp),
            fontSize = 14.sp
        )
        Text(
            "Можно выбрать сразу несколько — если состоите в нескольких группах.",
            modifier = Modifier.padding(top = 2.dp),
            color = colors.textFaint,
            fontSize = 11.5.sp
        )
        // `FlowRow` wraps the group buttons onto new lines when they do not fit one row.
        FlowRow(
            modifier = Modifier.padding(top = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Receives `repo` and `settings` so the buttons can read and write the selection
            // themselves.
            GroupButtons(groups, repo, settings)
        }
    }

    // The upcoming list, permission warnings and hints appear only while the alarm switch is on.
    if (settings.value.alarm.enabled) {
        // Drops alarms whose time has passed, measured when this composes. The list is only
        // refreshed on recomposition.
        val upcoming = scheduled.values
            .filter { it.at > System.currentTimeMillis() }
            .sortedBy { it.at }
        // An empty list after the time filter switches this heading to the "nothing to wake for"
        // message.
        Text(
            if (upcoming.isEmpty()) "Сейчас будить не к чему: на неделе нет подходящих пар."
            else "Ближайшие звонки:",
            modifier = Modifier.padding(top = 12.dp),
            color = colors.accent, fontSize = 13.sp
        )
        // `at` is compared with `System.currentTimeMillis()`, so it is epoch milliseconds, and
        // `formatDayTime` receives it in that form.
        for (alarm in upcoming) {
            // Omits the dash when the alarm has no text.
            val line = AlarmScheduler.formatDayTime(alarm.at) +
                if (alarm.text.isNotEmpty()) " — ${alarm.text}" else ""
            Text(line,
                modifier = Modifier.padding(top = 3.dp),
                color = colors.textDim, fontSize = 12.5.sp
            )
        }
        // Each warning is independent, so several can show at once. Only exact alarms and
        // full-screen display get a settings button.
        if (!permissions.exactAlarms) {
            Warning("Нет разрешения на точные будильники — без него будильник не сработает.")
            SiteButton(
                text = "Разрешить",
                onClick = { openExactAlarmSettings(context) },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        if (!permissions.fullScreen) {
            Warning("Не разрешён показ будильника поверх экрана блокировки — звонок будет, но без полноэкранного окна.")
            SiteButton(
                text = "Разрешить",
                onClick = { openFullScreenSettings(context) },
                modifier = Modifier.padding(top = 8.dp)
            )
        }
        if (!permissions.notifications) {
            Warning("Уведомления запрещены — будильник зазвонит, но кнопок «Выключить» в шторке не будет.")
        }
        // Shown whenever alarms are on, because the app cannot check this restriction here.
        SiteButton(
            text = "Не ограничивать приложение в фоне",
            onClick = { openBatterySettings(context) },
            modifier = Modifier.padding(top = 10.dp)
        )
        // A static hint, shown together with the battery button only while alarms are on.
        Text(
            "Плитку «Будильник Мойры» можно добавить в шторку: развернуть её, нажать карандаш и перетащить плитку к остальным. " +
                "На Xiaomi, Huawei, Honor и некоторых других телефонах ещё включите «Автозапуск» для приложения.",
            modifier = Modifier.padding(top = 6.dp),
            color = colors.textFaint, fontSize = 11.5.sp,
            lineHeight = 16.sp
        )
    }

    SiteButton(
        text = "Проверить: позвонить через минуту",
        // The result stays in testMessage, so it remains visible after recomposition until it is
        // replaced by the next test.
        onClick = {
            val ok = AlarmScheduler.testInOneMinute(context)
            testMessage.value = if (ok)
                "Будильник зазвонит через минуту. Можно заблокировать экран."
            else
                "Не получилось: нет разрешения на точные будильники."
        },
        modifier = Modifier.padding(top = 10.dp)
    )
    // Copied into a local so the null check below smart-casts. A `MutableState`'s value cannot be
    // smart-cast directly.
    val message = testMessage.value
    if (message != null) {
        Text(
            message,
            modifier = Modifier.padding(top = 6.dp),
            color = colors.textDim, fontSize = 12.sp
        )
    }
    }
}

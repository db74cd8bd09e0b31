/*
 * Compose entry screens shown instead of the schedule: entering a group number, a blocked state
 * for a chosen group, and a forced-update dead end. The onboarding and blocked screens call
 * Repository from a composition-scoped coroutine and keep a saveable busy flag that blocks repeat
 * taps and changes the button label. Repository results arrive as LoadStatus values, which these
 * screens map to messages. None of these screens navigates on success itself. All three share the
 * CenteredColumn layout.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import schedule.felizius.core.model.AppUpdateInfo
import schedule.felizius.data.Api
import schedule.felizius.data.LoadStatus
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts

/** Выбора потока ещё нет (или такого нет/не оплачен). */
@Composable
fun OnboardingScreen(repo: Repository) {
    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    // Input, busy flag and error use rememberSaveable, so they survive activity recreation such as
    // rotation.
    var number by rememberSaveable { mutableStateOf("") }
    var busy by rememberSaveable { mutableStateOf(false) }
    var error by rememberSaveable { mutableStateOf<String?>(null) }

    // The keyboard Go action and the button share this. The early return means a second tap during
    // a pending request, or an empty field, launches no further selectGroup call.
    fun submit() {
        if (busy || number.isBlank()) return
        busy = true
        error = null
        scope.launch {
            val status = repo.selectGroup(number)
            // busy is cleared once the suspend call returns, before the status is mapped, so the
            // button label reverts whatever the outcome.
            busy = false
            // Only OK clears the error. Every other status outside NOT_FOUND and NOT_PAID falls to
            // the connection message.
            error = when (status) {
                LoadStatus.OK -> null
                LoadStatus.NOT_FOUND -> "Такого потока нет. Номер — как в адресе сайта."
                LoadStatus.NOT_PAID -> "Доступ к расписанию этого потока не оплачен. Обратитесь к старосте."
                else -> "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз."
            }
        }
    }

    CenteredColumn {
        Text("Расписание", fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalFonts.current.heading)
        Text(
            "Введите номер своего потока — так же, как в адресе сайта: " +
                "${Api.baseUrl.removePrefix("https://")}/2624/",
            color = colors.textDim,
            fontSize = 13.sp,
            modifier = Modifier.padding(top = 10.dp, bottom = 18.dp),
        )
        // Each edit is trimmed and capped at 20 characters, so typing " 2624 " stores "2624", and
        // a leading or trailing space can never stay in the field.
        SiteInput(
            value = number,
            onValueChange = { number = it.trim().take(20) },
            placeholder = "например, 2624",
            imeAction = ImeAction.Go,
            onAction = { submit() },
            autoFocus = true,
        )
        // The button only looks unfilled when the input is blank. It stays clickable, and submit's
        // guard ignores the tap.
        SiteButton(
            text = if (busy) "Проверяю…" else "Продолжить",
            onClick = { submit() },
            filled = number.isNotBlank(),
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        )
        // The note is shown only while error is non-null, and each new submit clears it first.
        error?.let { ErrorNote(it, Modifier.padding(top = 14.dp)) }
    }
}

/** Поток выбран, но расписание недоступно (не оплачен или исчез с сайта). */
@Composable
fun BlockedScreen(repo: Repository, group: String, status: LoadStatus) {
    val colors = LocalAppColors.current
    val scope = rememberCoroutineScope()
    var busy by rememberSaveable { mutableStateOf(false) }

    CenteredColumn {
        Text(group, fontSize = 26.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalFonts.current.heading)
        // Any status other than NOT_PAID gets the not-found wording.
        val text = if (status == LoadStatus.NOT_PAID) {
            "Доступ к расписанию потока не оплачен. Когда староста продлит доступ, расписание появится здесь само."
        } else {
            "Расписание этого потока не найдено. Возможно, поток отключён или номер изменился."
        }
        Text(
            text,
            color = colors.textDim,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 10.dp, bottom = 18.dp),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The refresh result is not read here. The screen only changes if the caller
            // recomposes it with a new status.
            SiteButton(
                text = if (busy) "Проверяю…" else "Проверить снова",
                onClick = {
                    if (!busy) {
                        busy = true
                        scope.launch {
                            // refresh is tagged with RefreshSource.UI to mark it as
                            // user-triggered.
                            repo.refresh(RefreshSource.UI)
                            busy = false
                        }
                    }
                },
                filled = true,
            )
            // forgetGroup is called directly on the click, not in a coroutine, so it must not
            // suspend.
            SiteButton(
                text = "Сменить поток",
                onClick = { repo.forgetGroup() },
            )
        }
    }
}

/** Экран-тупик для слишком старого билда (принудительное обновление). */
@Composable
fun UpdateRequiredScreen(update: AppUpdateInfo) {
    // The context is read during composition because openUrl needs it inside the click handler.
    val context = LocalContext.current
    CenteredColumn {
        Text("Нужно обновить приложение", fontSize = 22.sp, fontWeight = FontWeight.SemiBold, fontFamily = LocalFonts.current.heading)
        val colors = LocalAppColors.current
        Text(
            "Эта версия больше не поддерживается сервером. Скачайте новую и установите её " +
                "поверх — настройки сохранятся.",
            color = colors.textDim,
            fontSize = 14.sp,
            modifier = Modifier.padding(top = 10.dp, bottom = 18.dp),
        )
        // This is the only action on the screen; there is no way back to the schedule.
        SiteButton(
            text = "Скачать новую версию",
            onClick = { openUrl(context, update.apkUrl) },
            filled = true,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}

@Composable
private fun CenteredColumn(content: @Composable () -> Unit) {
    // Fills the whole screen, centres children vertically and keeps them start-aligned within 24
    // dp side padding.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) { content() }
}

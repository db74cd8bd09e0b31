/*
 * Holds the shared building blocks of the screens: an HH:mm formatter, a link opener, and themed
 * composables for panels, titles, dividers, error notes, buttons, inputs and setting switches.
 * Every composable reads its colours from LocalAppColors, and where text has a font, from
 * LocalFonts, so they must run under a theme that provides both. The buttons, inputs and switches
 * take their state from the caller and report changes through callbacks. None keeps state of its
 * own apart from SiteInput's focus requester.
 */
package schedule.felizius.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.format.DateTimeFormatter
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts

/** Время в виде «08:30». */
val HHMM: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

// Red of a destructive button; the palette has no red of its own.
private val DESTRUCTIVE = Color(0xFFE5534B)

/** Открывает ссылку во внешнем приложении; если открыть нечем, ничего не происходит. */
fun openUrl(context: Context, url: String) {
    // runCatching swallows any exception, such as ActivityNotFoundException when no app handles
    // the link, so a failed open is silent.
    runCatching {
        // FLAG_ACTIVITY_NEW_TASK lets the start succeed from a non-Activity context such as the
        // application context.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }
}

/** Панель с рамкой: колонка на фоне panel. */
@Composable
fun Panel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(12.dp)
    // Background and border are applied before padding, so the 16 by 14 dp inset sits inside the
    // rounded frame rather than around it.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .background(c.panel, shape)
            .border(1.dp, c.border, shape)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        content = content,
    )
}

/**
 * Heading for a Panel: semibold 15 sp text in the heading font with 6 dp below it. It takes no
 * modifier, so callers cannot change its spacing.
 */
@Composable
fun PanelTitle(text: String) {
    val c = LocalAppColors.current
    Text(
        text,
        modifier = Modifier.padding(bottom = 6.dp),
        color = c.text,
        fontSize = 15.sp,
        fontWeight = FontWeight.SemiBold,
        fontFamily = LocalFonts.current.heading,
    )
}

/** Тонкая линия между строками панели. */
@Composable
fun Divider(modifier: Modifier = Modifier) {
    Box(modifier.fillMaxWidth().height(1.dp).background(LocalAppColors.current.border))
}

/**
 * An outlined message box with no fill. The text and its 8 dp rounded border both use DESTRUCTIVE,
 * and the 12 dp padding sits inside the border.
 */
@Composable
fun ErrorNote(text: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(8.dp)
    Text(
        text,
        modifier = modifier
            .fillMaxWidth()
            .border(1.dp, DESTRUCTIVE, shape)
            .padding(12.dp),
        color = DESTRUCTIVE,
        fontSize = 13.sp,
    )
}

/**
 * Кнопка сайта: контурная, [filled] — залитая акцентом, [selected] — выбранная (акцентная рамка),
 * [compact] — маленькая, [destructive] — красная.
 */
@Composable
fun SiteButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    filled: Boolean = false,
    selected: Boolean = false,
    compact: Boolean = false,
    destructive: Boolean = false,
) {
    val c = LocalAppColors.current
    val shape = RoundedCornerShape(if (compact) 6.dp else 9.dp)
    // Border precedence: destructive first, then filled or selected, then plain.
    val line = when {
        destructive -> DESTRUCTIVE
        filled || selected -> c.accent
        else -> c.border
    }
    // The button is a clickable Text, not a Material Button. Because clickable comes before
    // padding, the padded area around the label also takes taps.
    Text(
        text,
        modifier = modifier
            .background(if (filled) c.accent else if (selected) c.accentDim else c.panel2, shape)
            .border(1.dp, line, shape)
            .clickable(onClick = onClick)
            .padding(horizontal = if (compact) 10.dp else 16.dp, vertical = if (compact) 4.dp else 11.dp),
        color = when {
            // Text colour uses a different precedence, with filled first. A filled destructive
            // button therefore shows bg-coloured text on the accent fill inside a red frame.
            filled -> c.bg
            destructive -> DESTRUCTIVE
            selected -> c.accent
            else -> c.text
        },
        fontSize = if (compact) 13.sp else 14.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
    )
}

/** Однострочное поле ввода; [onAction] вызывается по кнопке клавиатуры. */
@Composable
fun SiteInput(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    keyboardType: KeyboardType = KeyboardType.Text,
    imeAction: ImeAction = ImeAction.Done,
    onAction: () -> Unit = {},
    autoFocus: Boolean = false,
) {
    val c = LocalAppColors.current
    // remember keeps one FocusRequester across recompositions, so the requester stays bound to
    // this field.
    val focus = remember { FocusRequester() }
    // LaunchedEffect(Unit) runs once when the field enters composition, so autoFocus only acts on
    // first show. Changing it later does nothing until the field leaves and re-enters composition.
    if (autoFocus) LaunchedEffect(Unit) { focus.requestFocus() }
    val shape = RoundedCornerShape(9.dp)
    BasicTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier
            .focusRequester(focus)
            .background(c.bg, shape)
            .border(1.dp, c.border, shape)
            .padding(horizontal = 12.dp, vertical = 11.dp),
        singleLine = true,
        textStyle = TextStyle(color = c.text, fontSize = 15.sp, fontFamily = LocalFonts.current.body),
        cursorBrush = SolidColor(c.accent),
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType, imeAction = imeAction),
        keyboardActions = KeyboardActions { onAction() },
        decorationBox = { inner ->
            Box {
                // The placeholder is drawn under the inner field only while value is empty, so it
                // disappears with the first typed character.
                if (value.isEmpty()) Text(placeholder, color = c.textFaint, fontSize = 15.sp)
                inner()
            }
        },
    )
}

/** Строка настройки: подпись, необязательная подсказка под ней и переключатель справа. */
@Composable
fun SettingSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit, hint: String? = null) {
    val c = LocalAppColors.current
    // The label column takes weight 1f, so it fills the space left of the switch and wraps long
    // text, keeping 12 dp clear before the switch.
    Row(modifier = Modifier.fillMaxWidth().padding(top = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f).padding(end = 12.dp)) {
            Text(label, color = c.text, fontSize = 14.sp)
            // When hint is null, no second Text is composed at all, so the row is only as tall as
            // the label and the switch.
            if (hint != null) Text(hint, modifier = Modifier.padding(top = 3.dp), color = c.textFaint, fontSize = 12.sp)
        }
        // The switch only shows checked and reports taps through onCheckedChange. The caller must
        // update checked for the switch to move.
        Switch(
            checked = checked,
            onCheckedChange = onCheckedChange,
            colors = SwitchDefaults.colors(
                checkedThumbColor = c.bg,
                checkedTrackColor = c.accent,
                uncheckedThumbColor = c.textDim,
                uncheckedTrackColor = c.panel2,
                uncheckedBorderColor = c.border,
            ),
        )
    }
}

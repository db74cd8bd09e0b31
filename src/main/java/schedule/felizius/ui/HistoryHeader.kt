/*
 * Draws the history screen's title row: a back arrow that calls onBack when tapped, then the
 * localized history title, styled from the passed colors and fonts.
 */
package schedule.felizius.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.core.style.Labels
import schedule.felizius.ui.theme.AppColors
import schedule.felizius.ui.theme.AppFonts

@Composable
internal fun HistoryHeader(
    colors: AppColors,
    onBack: () -> Unit,
    labels: Labels,
    fonts: AppFonts,
) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Clip comes before clickable so the touch ripple is rounded, and padding comes after it
        // so the 12dp gap before the title also responds to taps.
        Text(
            "←",
            modifier = Modifier
                .clip(RoundedCornerShape(6.dp))
                .clickable(onClick = onBack)
                .padding(end = 12.dp),
            color = colors.textDim,
            fontSize = 20.sp,
        )
        // Only the first character is uppercased, so "history" becomes "History", and an empty
        // label stays empty.
        Text(labels.get("history_title").replaceFirstChar { it.uppercase() },
            fontSize = 18.sp, fontWeight = FontWeight.SemiBold, fontFamily = fonts.heading)
    }
}

/*
 * Shows the labels.emptyDay text as a single dimmed, centered line across the full item width,
 * with 28 dp of space above and below. Because it extends LazyItemScope, it can only be called
 * inside a lazy list item block.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.core.style.Labels
import schedule.felizius.ui.theme.AppColors

@Composable
internal fun LazyItemScope.EmptyDayText(labels: Labels, colors: AppColors) {
    Text(
        text = labels.emptyDay,
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 0.dp, vertical = 28.dp),
        color = colors.textDim,
        fontSize = 14.sp,
        textAlign = TextAlign.Center,
    )
}

/*
 * Builds the header that sits above a day's entries in a lazy list, stacked from top to bottom:
 * day tabs, a legend row with a colored dot, a title for the selected day, and a divider. Today's
 * key is read from a State through todayKey.value, so a new value there recomposes both the tabs
 * and the title. Taps flow out only through selectedCode, so this header holds no state of its
 * own.
 */
package schedule.felizius.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.core.model.DayKey
import schedule.felizius.core.style.Labels
import schedule.felizius.core.text.Texts
import schedule.felizius.ui.theme.AppColors

/**
 * Extension on LazyItemScope, so it can only be called from inside a lazy list item block. Tapping
 * a tab never changes selectedDay here. It only writes the tapped key's code into selectedCode,
 * and the caller decides what to show.
 */
@Composable
internal fun LazyItemScope.ScheduleDayHeader(
    selectedDay: DayKey,
    selectedCode: MutableState<String?>,
    labels: Labels,
    colors: AppColors,
    todayKey: State<DayKey>,
) {
    Column {
        DayTabs(
            selectedDay = selectedDay,
            todayKey = todayKey.value,
            onDaySelected = { key -> selectedCode.value = key.code },
            modifier = Modifier.padding(top = 18.dp),
        )
        Row(
            modifier = Modifier.padding(start = 2.dp, top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // An 8 dp circle filled with colors.generalEd marks what the legend text next to it
            // describes.
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .background(colors.generalEd, CircleShape),
            )
            Text(labels.legend, color = colors.textFaint, fontSize = 11.5.sp)
        }
        Text(
            text = Texts.listTitle(selectedDay, todayKey.value, labels),
            modifier = Modifier.padding(start = 2.dp, top = 22.dp, bottom = 10.dp),
            color = colors.textDim,
            fontSize = 13.sp,
        )
        Divider()
    }
}

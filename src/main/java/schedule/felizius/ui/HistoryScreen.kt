/*
 * Draws a month-by-month history calendar and the square cell used for each day. HistoryScreen
 * keeps three state holders: the shown year and month, the selected date and a loading flag. It
 * passes the holders themselves to child composables so that they can change them. Each time the
 * shown month changes, an effect asks the repository to load it, and the screen reads the result
 * back from the repository's history state. The month's grid() rows become one lazy item each, and
 * the selected day's details and a notice follow the rows.
 */
package schedule.felizius.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.LocalDate
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.model.HistoryMonth
import schedule.felizius.data.Repository
import schedule.felizius.ui.theme.LocalAppColors
import schedule.felizius.ui.theme.LocalFonts
import schedule.felizius.ui.theme.LocalLabels

/**
 * Monthly grid of days. Tapping a day selects it and shows its details
 * below the grid; tapping it again clears the selection.
 */
@Composable
fun HistoryScreen(repo: Repository, onBack: () -> Unit) {
    val colors = LocalAppColors.current
    val labels = LocalLabels.current
    val fonts = LocalFonts.current

    val history by repo.history.collectAsState()
    // Remembered once, so "today" stays fixed for the life of this composition, and it is taken in
    // COLLEGE_ZONE rather than the device's zone.
    val today = remember { LocalDate.now(COLLEGE_ZONE) }
    // The holders are handed to MonthHeader and WeekRowItem, which write them.
    val shownState = remember { mutableStateOf(today.year to today.monthValue) }
    val selectedState = remember { mutableStateOf<LocalDate?>(null) }
    // Starts true because the first frame is drawn before the effect below has begun loading.
    val loadingState = remember { mutableStateOf(true) }
    val shown by shownState
    val selected by selectedState
    var loading by loadingState

    // Keyed on the shown month, so switching months cancels any load still running and starts a
    // new one; a cancelled load never reaches the line that clears the flag.
    LaunchedEffect(shown) {
        loading = true
        repo.loadHistory(shown.first, shown.second)
        loading = false
    }

    // Until the repository publishes a month, an empty month built from the shown year and month
    // supplies the grid.
    val monthData = history ?: HistoryMonth.empty(shown.first, shown.second)
    // True while the shown month lies before the current month.
    val canGoForward = shown.first < today.year ||
        (shown.first == today.year && shown.second < today.monthValue)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(start = 18.dp, top = 22.dp, end = 18.dp, bottom = 48.dp)
    ) {
        item { HistoryHeader(colors = colors, onBack = onBack, labels = labels, fonts = fonts) }
        item {
            MonthHeader(
                month = monthData,
                canGoForward = canGoForward,
                shown = shownState,
                selected = selectedState,
                fonts = fonts,
                labels = labels,
                colors = colors,
                loading = loadingState
            )
        }
        item { WeekdayHeaderItem(fonts = fonts, colors = colors) }

        // Each week returned by grid() becomes a separate lazy item.
        for (row in monthData.grid()) {
            item { WeekRowItem(week = row, today = today, month = monthData, selected = selectedState) }
        }

        // Copied to a local so the null check smart-casts; the delegated val cannot be smart-cast.
        val sel = selected
        if (sel != null) {
            item {
                // HistoryDayItem's result is invoked with the lazy item scope as its argument, and
                // HistoryCopyNotice below is used the same way.
                HistoryDayItem(
                    day = sel,
                    month = monthData,
                    labels = labels,
                    colors = colors,
                    fonts = fonts
                )(this)
            }
        }

        item { HistoryCopyNotice(colors = colors)(this) }
    }
}

@Composable
internal fun DayCell(
    date: LocalDate?,
    bullets: Int,
    isToday: Boolean,
    isFuture: Boolean,
    isSelected: Boolean,
    modifier: Modifier,
    onClick: () -> Unit
) {
    val colors = LocalAppColors.current
    val fonts = LocalFonts.current
    // A null date marks a padding cell before or after the month's days.
    val isEmpty = date == null
    val shape = RoundedCornerShape(8.dp)

    if (isEmpty) {
        // Blank square keeps the week row aligned.
        Box(modifier = modifier.aspectRatio(1f))
        // Returning early gives blank cells no border and no click handler, so they cannot be
        // tapped.
        return
    }

    // Padding comes before the background, which leaves a 2 dp gap between neighbouring squares.
    // Clip comes before clickable, which keeps the touch ripple inside the rounded shape. Alpha
    // comes last, so on future days it fades only the number and dot, not the square itself.
    Box(
        modifier = modifier
            .aspectRatio(1f)
            .padding(2.dp)
            .background(
                color = if (isSelected) colors.accentDim else colors.panel,
                shape = shape
            )
            .border(
                1.dp,
                color = when {
                    // Selected days and today share the accent outline, and only the accentDim
                    // fill tells a selected day apart.
                    isSelected -> colors.accentLine
                    isToday -> colors.accentLine
                    else -> colors.border
                },
                shape = shape
            )
            .clip(shape)
            .clickable { onClick() }
            .alpha(if (isFuture) 0.35f else 1f),
        contentAlignment = Alignment.Center
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = date.dayOfMonth.toString(),
                color = when {
                    // Priority runs from selected, to today, to days with bullets, then faint for
                    // all others.
                    isSelected -> colors.accent
                    isToday -> colors.accent
                    bullets > 0 -> colors.text
                    else -> colors.textFaint
                },
                fontFamily = fonts.mono,
                fontSize = 13.sp
            )
            // A single dot marks any positive count, so a day with 3 bullets looks the same as a
            // day with 1.
            if (bullets > 0) {
                Box(
                    modifier = Modifier
                        .padding(top = 3.dp)
                        .size(4.dp)
                        .background(colors.accent, CircleShape)
                )
            }
        }
    }
}

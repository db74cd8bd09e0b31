/*
 * Renders the subgroup section as a dim hint line and a row of three buttons, each of which sets
 * UserSettings.subgroup through the repository. Which button is selected is worked out on every
 * recomposition by comparing the stored value with each button's own value, so no local selection
 * state is kept.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings
import schedule.felizius.ui.theme.AppColors

// "Подгруппа" section of the settings list.
internal class SubgroupPanelItem(
    private val colors: AppColors,
    private val repo: Repository,
    private val settings: State<UserSettings>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Panel {
            PanelTitle("Подгруппа")
            Text(
                "Будильник не будет ориентироваться на пары другой подгруппы.",
                color = colors.textDim,
                fontSize = 12.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row(
                modifier = Modifier.padding(top = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // The explicit Pair<Int?, String> type lets null sit in the same list as the
                // numbers, and null stands for an undivided group. For example, with subgroup = 2
                // stored, only "2-я" is selected, and tapping "не делимся" writes null back.
                listOf<Pair<Int?, String>>(null to "не делимся", 1 to "1-я", 2 to "2-я").forEach { (subgroup, label) ->
                    SiteButton(
                        text = label,
                        onClick = { repo.updateSettings { s -> s.copy(subgroup = subgroup) } },
                        selected = settings.value.subgroup == subgroup,
                    )
                }
            }
        }
    }
}

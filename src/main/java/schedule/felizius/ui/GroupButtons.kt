/*
 * Renders one toggle button for each individual group, shown as selected when that group's id is
 * in the alarm settings. Clicking a button adds or removes that id through the repository's
 * settings update.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import schedule.felizius.core.model.IndividualGroup
import schedule.felizius.data.Repository
import schedule.felizius.data.UserSettings

@OptIn(ExperimentalLayoutApi::class)
@Composable
fun FlowRowScope.GroupButtons(
    groups: List<IndividualGroup>,
    repo: Repository,
    settings: State<UserSettings>
) {
    groups.forEach { group ->
        val selected = settings.value.alarm.individualGroupIds.contains(group.id)
        SiteButton(
            text = "группа ${group.teacherName}",
            onClick = remember(repo, selected, group) {
                {
                    // The lambda receives the current settings, but whether it adds or removes
                    // comes from the captured selected value, which is a remember key.
                    repo.updateSettings { settings ->
                        val ids = settings.alarm.individualGroupIds
                        settings.copy(alarm = settings.alarm.copy(individualGroupIds = if (selected) ids - group.id else ids + group.id))
                    }
                }
            },
            selected = selected
        )
    }
}

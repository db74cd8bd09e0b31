/*
 * Adapts the individual panel as a lazy-list item, passing the app info, which may be null, and
 * adding 22dp of space above it.
 */
package schedule.felizius.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import schedule.felizius.core.model.AppInfo

internal class ScheduleScreenIndividualItem(private val app: AppInfo?) {
    @Composable fun LazyItemScope.invoke() { IndividualPanel(app, modifier = Modifier.padding(top = 22.dp)) }
}

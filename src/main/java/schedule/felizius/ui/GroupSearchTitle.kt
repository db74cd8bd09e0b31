/*
 * Wraps the group search panel title in a class that is called like a composable through
 * `invoke()`.
 */
package schedule.felizius.ui

import androidx.compose.runtime.Composable
import schedule.felizius.core.style.Labels

/**
 * Renders the group search panel title from labels.findGroup.
 */
internal class GroupSearchTitle(private val labels: Labels) {
    @Composable operator fun invoke() { PanelTitle(labels.findGroup) }
}

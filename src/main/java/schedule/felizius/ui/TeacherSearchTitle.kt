/*
 * Shows labels.findTeacher through PanelTitle as the teacher search heading.
 */
package schedule.felizius.ui

import androidx.compose.runtime.Composable
import schedule.felizius.core.style.Labels

@Composable
internal fun TeacherSearchTitle(labels: Labels) {
    PanelTitle(labels.findTeacher)
}

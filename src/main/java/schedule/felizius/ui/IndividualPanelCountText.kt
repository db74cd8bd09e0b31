/*
 * Renders a one-line caption pairing the members label with the number of students in the given
 * group, built as an annotated string so the count can carry its own style.
 */
package schedule.felizius.ui

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.sp
import schedule.felizius.core.model.IndividualGroup
import schedule.felizius.core.style.Labels
import schedule.felizius.ui.theme.AppColors

internal class IndividualPanelCountText(
    private val colors: AppColors,
    private val labels: Labels,
    private val group: IndividualGroup,
) {
    @Composable operator fun invoke() {
        Text(buildAnnotatedString {
            append("${labels.members} ")
            // The count uses 11sp, slightly smaller than the 11.5sp set on the surrounding Text,
            // so the number reads a little smaller than the label.
            withStyle(SpanStyle(fontSize = 11.sp)) {
                append(group.students.size.toString())
            }
        }, color = colors.textFaint, fontSize = 11.5.sp)
    }
}

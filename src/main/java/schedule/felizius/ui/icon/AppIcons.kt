package schedule.felizius.ui.icon

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import schedule.felizius.data.Repository

/**
 * Switches the launcher icon to match the active style. Each style icon slot (1-4) is
 * wired to an activity-alias; only the alias matching the current style is enabled,
 * all others are disabled.
 */
object AppIcons {
  private const val DEFAULT_ALIAS = "schedule.felizius.IconDefault"
  /**
   * Slots 1 to 4 map to IconStyle1..IconStyle4; any other slot has no entry and falls back to the
   * default alias.
   */
  private val STYLE_ALIASES: Map<Int, String> = (1..4).associateWith { "schedule.felizius.IconStyle$it" }

  /**
   * Pick the launcher alias for the current style. Falls back to the default alias when
   * style icons are turned off, `plainStyle` is set, or the style has no icon slot.
   */
  fun apply(context: Context, repo: Repository = Repository.get(context)) {
    val plain = repo.settings.value.plainStyle
    val slot = repo.styleFor()?.iconSlot
    val wantedAlias = if (!repo.settings.value.styleIcon || plain || slot == null) DEFAULT_ALIAS else STYLE_ALIASES[slot] ?: DEFAULT_ALIAS
    activate(context, wantedAlias)
  }

  /**
   * Enable [wantedAlias] first, then disable the others, so there is never a moment
   * without a launcher entry. Skips the enable if it is already the active one.
   */
  private fun activate(context: Context, wantedAlias: String) {
    val pm = context.packageManager
    // Includes the default alias, so it is disabled whenever a style alias is wanted.
    val all = listOf(DEFAULT_ALIAS) + STYLE_ALIASES.values
    if (isEnabled(pm, context, wantedAlias)) {
      // Already active — just make sure nothing else is also visible.
      all.filter { it != wantedAlias }.forEach { disable(pm, context, it) }
      return
    }
    enable(pm, context, wantedAlias)
    all.filter { it != wantedAlias }.forEach { disable(pm, context, it) }
  }

  private fun component(context: Context, alias: String) = ComponentName(context.packageName, alias)

  /**
   * Only an explicit ENABLED state counts; the manifest default state reads as not enabled, so the
   * enable call still runs.
   */
  private fun isEnabled(pm: PackageManager, context: Context, alias: String): Boolean =
    pm.getComponentEnabledSetting(component(context, alias)) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

  private fun enable(pm: PackageManager, context: Context, alias: String) {
    // Failures are swallowed; the remaining aliases are still disabled afterwards.
    runCatching {
      pm.setComponentEnabledSetting(
        component(context, alias),
        PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
        PackageManager.DONT_KILL_APP,
      )
    }
  }

  private fun disable(pm: PackageManager, context: Context, alias: String) {
    runCatching {
      pm.setComponentEnabledSetting(
        component(context, alias),
        PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
        PackageManager.DONT_KILL_APP,
      )
    }
  }
}

package schedule.felizius.ui

/**
 * Private to this file. An exhaustive when over it must cover all three values.
 */
private enum class Screen { MAIN, SETTINGS, HISTORY }

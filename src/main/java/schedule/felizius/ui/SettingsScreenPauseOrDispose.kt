package schedule.felizius.ui

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Nothing needs to be undone on pause or dispose.
class SettingsScreenPauseOrDispose(private val scope: LifecycleResumePauseEffectScope) : LifecyclePauseOrDisposeEffectResult { override fun runPauseOrOnDisposeEffect() { } }

/*
 * Quick Settings tile that shows and toggles the alarm's enabled flag. A click flips the setting
 * through AlarmScheduler, refreshes the widgets and redraws the tile with the new value it
 * returned; when listening starts, the tile reads the flag from Repository. On Android 10 and
 * later the subtitle shows that the alarm is off, the day and time of the next stored alarm, or
 * that there are no upcoming classes.
 */
package schedule.felizius.alarm

import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService
import schedule.felizius.R
import schedule.felizius.data.Repository
import schedule.felizius.widget.WidgetUpdater

class AlarmTileService : TileService() {

    override fun onStartListening() {
        super.onStartListening()
        refresh()
    }

    override fun onClick() {
        super.onClick()
        val enabled = AlarmScheduler.toggleEnabled(applicationContext)
        WidgetUpdater.updateAll(applicationContext)
        // Passing the returned value lets refresh skip reading the settings again.
        refresh(known = enabled)
    }

    private fun refresh(known: Boolean? = null) {
        // When there is no tile to draw on, refresh returns without doing anything.
        val tile = qsTile ?: return
        val enabled = known ?: Repository.get(applicationContext).settings.value.alarm.enabled
        tile.state = if (enabled) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        tile.icon = Icon.createWithResource(applicationContext, R.drawable.ic_stat_alarm)
        tile.label = "Будильник"
        // The tile subtitle exists only from API 29 (Q).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val next = AlarmScheduler.nextScheduled(applicationContext)
            tile.subtitle = when {
                !enabled -> "выключен"
                next != null -> AlarmScheduler.formatDayTime(next.at)
                else -> "нет ближайших пар"
            }
        }
        tile.updateTile()
    }
}

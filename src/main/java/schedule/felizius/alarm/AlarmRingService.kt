/*
 * Rings an alarm from a foreground service, with sound from a looping MediaPlayer and a repeating
 * vibration. `start()` stores the text and starts the service. `onStartCommand` then posts the
 * ongoing notification and starts the ring. `stopService` from `dismiss` or `snooze` ends in
 * `onDestroy`, which releases both. The companion's `ringing` flow is set true on every start and
 * false on destroy. The notification's dismiss action comes back into `onStartCommand` as
 * `ACTION_DISMISS` and posts no new ring.
 */
package schedule.felizius.alarm

import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.RingtoneManager
import android.os.IBinder
import android.os.VibrationEffect
import android.os.Vibrator
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import schedule.felizius.R
import schedule.felizius.data.Notifications

/**
 * Foreground service that rings the alarm: the alarm channel is silent, so the sound and the
 * vibration come from here, while the notification opens [AlarmRingActivity] full screen.
 */
class AlarmRingService : Service() {

    /**
     * Non-null only between `ring()` and `onDestroy`. `onStartCommand` uses null to decide whether
     * the sound still has to start.
     */
    private var player: MediaPlayer? = null
    /**
     * Kept so `onDestroy` can cancel the waveform, which otherwise repeats with no end.
     */
    private var vibrator: Vibrator? = null

    /**
     * Binding is refused. Callers use the companion's `start`, `dismiss`, `snooze` and `ringing`
     * instead.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // «Выключить» в шторке приходит сюда же.
        if (intent?.action == ACTION_DISMISS) {
            // `dismiss` calls `stopService` on this same service, so `onDestroy` stops the sound
            // before the skip offer is posted.
            dismiss(this)
            return START_NOT_STICKY
        }
        // The notification is posted under `ID_ALARM_RING`, so a repeat start updates the same
        // notification instead of adding one. The media-playback type matches the sound this
        // service plays.
        ServiceCompat.startForeground(
            this,
            Notifications.ID_ALARM_RING,
            ringNotification(),
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
        // A second start while ringing only replaces the notification text.
        if (player == null) ring()
        // Set on every start, including repeats, so collectors keep seeing true for as long as the
        // service rings.
        _ringing.value = true
        // The system does not recreate this service if it kills it, so a killed ring stays silent.
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        // Releasing and nulling the player together keeps the null check in `onStartCommand`
        // accurate.
        player?.release()
        player = null
        vibrator?.cancel()
        // Resets the shared flow, so its collectors see the ring end on every path that destroys
        // the service.
        _ringing.value = false
        super.onDestroy()
    }

    private fun ring() {
        // Plays the default alarm ringtone with alarm usage. `prepare()` runs synchronously on the
        // calling thread before `start()`.
        player = MediaPlayer().apply {
            setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
            )
            setDataSource(this@AlarmRingService, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM))
            // Looping keeps the sound going until `onDestroy` releases the player.
            isLooping = true
            prepare()
            start()
        }
        // 0.8 s on, 0.6 s off, repeated from index 0 until cancelled.
        vibrator = getSystemService(Vibrator::class.java).apply {
            vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 600), 0))
        }
    }

    /**
     * Content text comes from `lastText`, which `start()` writes before the service starts, so the
     * notification shows the newest ring's text. It is ongoing, so it cannot be swiped away while
     * ringing. The dismiss action uses request code 2 and the ring screen uses 1, so the two
     * PendingIntents never replace each other.
     */
    private fun ringNotification() = NotificationCompat.Builder(this, Notifications.CH_ALARM)
        .setSmallIcon(R.drawable.ic_stat_alarm)
        .setColor(getColor(R.color.site_accent))
        .setContentTitle("Пора вставать")
        .setContentText(lastText)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setCategory(NotificationCompat.CATEGORY_ALARM)
        .setOngoing(true)
        .setFullScreenIntent(ringScreenIntent(), true)
        .setContentIntent(ringScreenIntent())
        .addAction(
            0,
            "Выключить",
            PendingIntent.getService(
                this,
                2,
                Intent(this, AlarmRingService::class.java).setAction(ACTION_DISMISS),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            ),
        )
        .build()

    /**
     * The same activity PendingIntent serves both the full-screen display and a tap on the
     * notification. `FLAG_ACTIVITY_NEW_TASK` is needed because it is launched from outside any
     * activity.
     */
    private fun ringScreenIntent(): PendingIntent = PendingIntent.getActivity(
        this,
        1,
        Intent(this, AlarmRingActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
    )

    /**
     * Process-wide state and entry points, shared by the service instance and any UI that observes
     * or controls the ring.
     */
    companion object {
        // Private, so only the notification's own dismiss action produces it.
        private const val ACTION_DISMISS = "schedule.felizius.alarm.DISMISS"

        // Private mutable backing for `ringing`. Only `onStartCommand` and `onDestroy` write it.
        private val _ringing = MutableStateFlow(false)

        /** True from the start of the ring until the service is destroyed. */
        val ringing: StateFlow<Boolean> = _ringing

        /** Text of the current ring, shown under the title of the ring screen. */
        @Volatile
        var lastText: String = ""
            // Only `start()` writes it. `@Volatile` makes the write visible to whichever thread
            // later builds the notification.
            private set

        // `lastText` must be set before the service starts, because `ringNotification` reads it
        // during `onStartCommand`. A call while already ringing changes only the text, since
        // `player` is then non-null.
        fun start(context: Context, text: String) {
            lastText = text
            ContextCompat.startForegroundService(context, Intent(context, AlarmRingService::class.java))
        }

        /** Stops the ring, then offers to switch off the other alarms for the same class. */
        fun dismiss(context: Context) {
            context.stopService(Intent(context, AlarmRingService::class.java))
            Notifications.offerSkipRest(context)
        }

        // Unlike `dismiss`, this posts no skip offer. It stops the ring and hands 5 to
        // `AlarmScheduler.snooze`.
        fun snooze(context: Context) {
            context.stopService(Intent(context, AlarmRingService::class.java))
            AlarmScheduler.snooze(context, 5)
        }
    }
}

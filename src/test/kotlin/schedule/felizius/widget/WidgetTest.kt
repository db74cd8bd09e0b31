/*
 * Places a NextLessonWidget through Robolectric's AppWidgetManager shadow, for a group with one
 * lesson later today and one tomorrow. It reads the widget's state, subject, meta line, countdown
 * and alarm chip, and the redraw alarm WidgetUpdater schedules. It then clicks the alarm chip
 * twice, idling the main looper after each click so the toggled setting and the redrawn text can
 * be checked. AlarmTest's writeGroup and load supply the group's data and the repository.
 */
package schedule.felizius.widget

import android.app.AlarmManager
import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.Chronometer
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import java.time.LocalTime
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.R
import schedule.felizius.TestHost
import schedule.felizius.alarm.AlarmTest.Companion.HM
import schedule.felizius.alarm.AlarmTest.Companion.load
import schedule.felizius.alarm.AlarmTest.Companion.ms
import schedule.felizius.alarm.AlarmTest.Companion.now
import schedule.felizius.alarm.AlarmTest.Companion.writeGroup
import schedule.felizius.alarm.AlarmTest.Lesson
import schedule.felizius.core.model.COLLEGE_ZONE

/** The home-screen widget: next lesson, countdown, alarm chip that toggles, next tick. */
@RunWith(AppRunner::class)
class WidgetTest {
    private val app: Application = ApplicationProvider.getApplicationContext()

    @After fun end() = TestHost.endProcess()

    @Test fun widgetShowsNextLessonAndTogglesAlarm() {
        // A lesson later today needs a minute of today left: in the day's last two minutes, wait for the next day.
        val left = LocalTime.now(COLLEGE_ZONE).toSecondOfDay() - LocalTime.of(23, 58).toSecondOfDay()
        if (left >= 0) Thread.sleep((121 - left) * 1000L)
        val now = now()
        // The lesson is 40 minutes ahead, but no later than 23:59, so it stays today. After the
        // wait above, 23:59 is still at least a minute away.
        val start = minOf(now.plusMinutes(40), now.with(LocalTime.of(23, 59)))
        val tomorrow = now.toLocalDate().plusDays(1).atTime(10, 0).atZone(COLLEGE_ZONE)
        writeGroup("W901", Lesson(start, "Геометрия", room = "214"), Lesson(tomorrow, "Химия"))
        val repo = load("W901", rules = emptyList())

        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val id = widgets.createWidget(NextLessonWidget::class.java, R.layout.widget_next_lesson)
        val view = widgets.getViewFor(id)
        fun text(viewId: Int) = view.findViewById<TextView>(viewId).text.toString()
        assertEquals("перерыв", text(R.id.widget_state))
        assertEquals("Геометрия", text(R.id.widget_subject))
        assertEquals("№1 · в ${start.format(HM)} · каб. 214", text(R.id.widget_meta))
        assertEquals(View.VISIBLE, view.findViewById<View>(R.id.widget_count_row).visibility)
        assertEquals("до начала", text(R.id.widget_until))
        val chrono = view.findViewById<Chronometer>(R.id.widget_chrono)
        val untilStart = ms(start) - System.currentTimeMillis()
        // The Chronometer's base uses the elapsedRealtime clock, so base minus elapsedRealtime
        // should match the wall-clock time until the start. The ±5 s allows for the time spent
        // rendering.
        assertTrue(chrono.isCountDown && chrono.base - SystemClock.elapsedRealtime() in untilStart - 5_000..untilStart + 5_000)
        assertEquals("\u23F0 Будильник выключен", text(R.id.widget_alarm))
        // The next redraw is due when the lesson starts.
        val tick = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .single { shadowOf(it.operation).savedIntent.action == WidgetUpdater.ACTION_TICK }
        // The tick is one second after the start, so the redraw comes after the lesson has begun.
        assertEquals(ms(start) + 1_000, tick.triggerAtTime)

        // Today's lesson is too close for a ring an hour before, so the chip names tomorrow's.
        view.findViewById<View>(R.id.widget_alarm_box).performClick()
        // Idling runs the work the click queued on the main looper, so the setting and the redrawn
        // chip can be checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(repo.settings.value.alarm.enabled)
        assertEquals("\u23F0 Будильник · 09:00", text(R.id.widget_alarm))
        // A second click turns the alarm off again and restores the off text.
        view.findViewById<View>(R.id.widget_alarm_box).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("\u23F0 Будильник выключен", text(R.id.widget_alarm))
    }
}

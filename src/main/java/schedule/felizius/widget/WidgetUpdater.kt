/*
 * Redraws every placed instance of NextLessonWidget from the current time in COLLEGE_ZONE and the
 * stored schedule, then schedules one broadcast for the moment the shown state stops being valid.
 * updateAll reads each instance's minimum width and calls build, which tints the panel, sizes the
 * texts through TextFitter, fills the countdown and returns the next change moment. scheduleTick
 * sets an alarm for that moment, whose ACTION_TICK comes back through NextLessonWidget into
 * updateAll, so the loop sustains itself until cancelTick runs. Tick and toggle PendingIntents use
 * fixed request codes, so each rebuild replaces rather than adds them.
 */
package schedule.felizius.widget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Paint
import android.graphics.Typeface
import android.os.SystemClock
import android.util.TypedValue
import android.view.View
import android.widget.RemoteViews
import java.time.Duration
import java.time.LocalDateTime
import schedule.felizius.R
import schedule.felizius.alarm.AlarmScheduler
import schedule.felizius.core.logic.NowCalculator
import schedule.felizius.core.logic.NowState
import schedule.felizius.core.logic.Rooms
import schedule.felizius.core.model.COLLEGE_ZONE
import schedule.felizius.core.style.CssColor
import schedule.felizius.core.style.ThemeColors
import schedule.felizius.core.text.Texts
import schedule.felizius.data.Notifications
import schedule.felizius.data.Repository

/** Перерисовывает ВСЕ экземпляры виджета: по текущему «сейчас» (тема дня + поток) считает
 *  обратный отсчёт и плашку будильника, затем по ближайшей смене состояния
 *  (конец/начало пары, день) планирует следующий тик.
 *
 *  Цвета берутся из темы дня; шрифт строк ужимается под ширину через [TextFitter],
 *  а обратный отсчёт — нативный хронометр. */
object WidgetUpdater {

    /**
     * The two codes differ so the tick and toggle PendingIntents never match each other; reusing
     * the same code on every call lets a new tick replace the pending one.
     */
    private const val RC_TICK = 20
    private const val RC_TOGGLE = 21
    /**
     * Matched in NextLessonWidget.onReceive; the intents built below target that class explicitly.
     */
    const val ACTION_TICK = "schedule.felizius.widget.TICK"
    const val ACTION_TOGGLE_ALARM = "schedule.felizius.widget.TOGGLE_ALARM"

    /** Ширина по умолчанию, если лаунчер не сообщил минимальную ширину виджета. */
    private const val DEFAULT_WIDTH_DP = 250
    /**
     * Subtracted from the widget width before fitting; TextFitter never lets the result drop below
     * 60dp, so a 70dp widget still measures against 60dp rather than 42dp.
     */
    private const val SIDE_PADDING_DP = 28f   // боковые внутренние отступы

    fun updateAll(context: Context) {
        // scheduleTick converts the change moment back through the same zone, so the tick lands on
        // the intended wall-clock time.
        val now = LocalDateTime.now(COLLEGE_ZONE)
        val manager = AppWidgetManager.getInstance(context)
        // A null manager or no placed instances yields an empty array, and the tick is then
        // cancelled instead of rescheduled.
        val ids = manager?.getAppWidgetIds(
            ComponentName(context, NextLessonWidget::class.java)) ?: intArrayOf()
        if (ids.isEmpty()) { cancelTick(context); return }

        var nextChange: LocalDateTime? = null
        for (id in ids) {
            // A missing or zero minimum width falls back to the default, e.g. 0 becomes 250dp.
            val widthDp = manager?.getAppWidgetOptions(id)
                ?.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0)
                ?.takeIf { it > 0 } ?: DEFAULT_WIDTH_DP
            // Built once per instance because text size depends on that instance's width; the
            // content is the same for all.
            val (views, change) = build(context, now, widthDp)
            nextChange = change           // общий для всех виджетов — берём последний
            manager?.updateAppWidget(id, views)
        }
        // Reached with a value whenever ids was non-empty, so one alarm serves all instances.
        nextChange?.let { scheduleTick(context, it) }
    }

    /** Собирает вью под ширину [widthDp] и возвращает момент ближайшей смены состояния. */
    private fun build(context: Context, now: LocalDateTime, widthDp: Int):
            Pair<RemoteViews, LocalDateTime> {
        val repo = Repository.get(context)
        val style = repo.styleFor(now.toLocalDate())
        // With no style for the day the default theme is used, so colours are never null.
        val colors = style?.colors ?: ThemeColors.DEFAULT
        val labels = repo.labelsFor(now.toLocalDate())
        val schedule = repo.snapshot.value.schedule
        // A fresh RemoteViews is made on every rebuild, so each view that varies by state has to
        // be set on every branch below.
        val views = RemoteViews(context.packageName, R.layout.widget_next_lesson)
        val fit = TextFitter(context, widthDp)

        views.setInt(R.id.widget_bg, "setColorFilter", colors.panel)
        // Рамка — border поверх фона панели.
        views.setInt(R.id.widget_border, "setColorFilter",
            CssColor.over(colors.border, colors.panel))
        // Base colours; the branches below override the state and subject colours where a state
        // needs it.
        views.setTextColor(R.id.widget_state, colors.textDim)
        views.setTextColor(R.id.widget_subject, colors.text)
        // Обратный отсчёт — акцентным цветом.
        views.setTextColor(R.id.widget_chrono, colors.accent)
        views.setTextColor(R.id.widget_count_static, colors.accent)
        views.setTextColor(R.id.widget_until, colors.textDim)
        views.setTextColor(R.id.widget_meta, colors.textDim)
        views.setOnClickPendingIntent(R.id.widget_root, Notifications.openAppIntent(context))
        // Bound before the schedule check, so the alarm chip works even when no schedule or stream
        // is chosen.
        bindAlarmButton(context, views, colors, fit)

        // Без расписания или потока следующий тик — в начале завтрашнего дня.
        val fallback = now.toLocalDate().plusDays(1).atStartOfDay()
        // Either a missing schedule or a missing group shows the prompt, hides the countdown and
        // clears the meta line.
        if (schedule == null || repo.settings.value.group == null) {
            fit.text(views, R.id.widget_state, "Расписание", FontRole.STATE)
            fit.text(views, R.id.widget_subject, "Откройте приложение и выберите поток", FontRole.SUBJECT)
            setCountdown(views, fit, null, "", "")
            fit.text(views, R.id.widget_meta, "", FontRole.META)
            // Any time on one day gives 00:00 of the next, so the widget rechecks after midnight.
            return views to fallback
        }

        // Each branch sets the state line, subject, countdown and meta text, covering every view
        // the fallback path also sets.
        val state = NowCalculator.compute(schedule, now)
        when (state) {
            is NowState.Ongoing -> {
                val l = state.lesson
                fit.text(views, R.id.widget_state, Texts.heroState(state, labels), FontRole.STATE)
                views.setTextColor(R.id.widget_state, colors.accent)
                fit.text(views, R.id.widget_subject, l.subject, FontRole.SUBJECT)
                // General-education lessons get their own colour; others use the normal text
                // colour.
                views.setTextColor(R.id.widget_subject, if (l.isGeneral) colors.generalEd else colors.text)
                setCountdown(views, fit, Duration.between(now, state.endsAt), "", labels.untilEnd)
                // Room label, end time and the following lesson are joined with " · "; a null
                // upcoming lesson and an empty room label drop out, leaving only the end time in
                // the worst case.
                fit.text(views, R.id.widget_meta,
                    listOf(Rooms.label(l.room, labels), "до ${l.end}",
                        state.upcoming?.let { "${labels.nextIs} ${it.subject}" })
                        .filterNotNull().filter { it.isNotEmpty() }.joinToString(" · "),
                    FontRole.META)
            }
            is NowState.Break -> {
                val l = state.next
                fit.text(views, R.id.widget_state, Texts.heroState(state, labels), FontRole.STATE)
                views.setTextColor(R.id.widget_state, colors.textDim)
                fit.text(views, R.id.widget_subject, l.subject, FontRole.SUBJECT)
                views.setTextColor(R.id.widget_subject, if (l.isGeneral) colors.generalEd else colors.text)
                // The chronometer counts down to the start of the lesson after the break.
                setCountdown(views, fit, state.untilStart(now), "", labels.untilStart)
                fit.text(views, R.id.widget_meta,
                    listOf("№${l.period}", "в ${l.start}", Rooms.label(l.room, labels))
                        .filter { it.isNotEmpty() }.joinToString(" · "), FontRole.META)
            }
            is NowState.Idle -> {
                // The state line is dim in both idle cases.
                views.setTextColor(R.id.widget_state, colors.textDim)
                val u = state.next
                // No upcoming lesson at all: show the no-lessons text and hide the countdown.
                if (u == null) {
                    fit.text(views, R.id.widget_state, Texts.heroState(state, labels), FontRole.STATE)
                    fit.text(views, R.id.widget_subject, labels.noLessonsWeek, FontRole.SUBJECT)
                    views.setTextColor(R.id.widget_subject, colors.text)
                    setCountdown(views, fit, null, "", "")
                    fit.text(views, R.id.widget_meta, "", FontRole.META)
                } else {
                    val l = u.lesson
                    fit.text(views, R.id.widget_state, Texts.heroState(state, labels), FontRole.STATE)
                    fit.text(views, R.id.widget_subject, l.subject, FontRole.SUBJECT)
                    views.setTextColor(R.id.widget_subject, if (l.isGeneral) colors.generalEd else colors.text)
                    // Idle shows a static "day word, start time" line instead of a ticking
                    // countdown, with the day word chosen from offsetDays and the day.
                    setCountdown(views, fit, null, "${Texts.dayWord(u.offsetDays, u.day)}, ${l.start}", "")
                    fit.text(views, R.id.widget_meta,
                        listOf("№${l.period}", Rooms.label(l.room, labels))
                            .filter { it.isNotEmpty() }.joinToString(" · "), FontRole.META)
                }
            }
        }
        // Every state carries its own change moment, which updateAll turns into the next tick.
        return views to state.nextChangeAt
    }

    /** Плашка будильника: время следующего запланированного будильника или его состояние;
     *  тап по плашке включает/выключает будильник. */
    private fun bindAlarmButton(context: Context, views: RemoteViews, colors: ThemeColors, fit: TextFitter) {
        // Label precedence: disabled wins over any scheduled time; enabled with nothing scheduled
        // shows "no lessons".
        val enabled = Repository.get(context).settings.value.alarm.enabled
        val next = AlarmScheduler.nextScheduled(context)
        val label = when {
            !enabled -> "\u23F0 Будильник выключен"
            next != null -> "\u23F0 Будильник \u00B7 ${AlarmScheduler.formatTime(next.at)}"
            else -> "\u23F0 Будильник \u00B7 нет пар"
        }
        fit.text(views, R.id.widget_alarm, label, FontRole.ALARM)
        // Enabled uses the accent palette, disabled the neutral one; both are composed over the
        // panel colour.
        if (enabled) {
            views.setInt(R.id.widget_alarm_bg, "setColorFilter",
                CssColor.over(colors.accentDim, colors.panel))
            views.setInt(R.id.widget_alarm_border, "setColorFilter",
                CssColor.over(colors.accentLine, colors.panel))
            views.setTextColor(R.id.widget_alarm, colors.accent)
        } else {
            views.setInt(R.id.widget_alarm_bg, "setColorFilter",
                CssColor.over(colors.panel2, colors.panel))
            views.setInt(R.id.widget_alarm_border, "setColorFilter",
                CssColor.over(colors.border, colors.panel))
            views.setTextColor(R.id.widget_alarm, colors.textDim)
        }
        // A tap broadcasts ACTION_TOGGLE_ALARM to NextLessonWidget, which flips the setting and
        // redraws, so the chip's label and colours follow.
        views.setOnClickPendingIntent(R.id.widget_alarm_box, PendingIntent.getBroadcast(
            context, RC_TOGGLE,
            Intent(context, NextLessonWidget::class.java).setAction(ACTION_TOGGLE_ALARM),
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE))
    }

    /** Подставляет обратный отсчёт: [remaining] — сколько осталось до события (нативный
     *  хронометр тикает сам); null — показать [staticText]. [caption] — подпись
     *  под отсчётом. */
    private fun setCountdown(
        views: RemoteViews, fit: TextFitter, remaining: Duration?,
        staticText: String, caption: String,
    ) {
        if (remaining != null) {
            // Chronometer bases are in elapsedRealtime: with 90 minutes left, base = elapsed +
            // 5,400,000 ms, and counting down shows 1:30:00 falling.
            val base = SystemClock.elapsedRealtime() + remaining.toMillis()
            views.setViewVisibility(R.id.widget_count_row, View.VISIBLE)
            views.setViewVisibility(R.id.widget_count_static, View.GONE)
            // Started and set to count down, so the host ticks it every second without further
            // widget updates.
            views.setChronometer(R.id.widget_chrono, base, null, true)
            views.setChronometerCountDown(R.id.widget_chrono, true)
            fit.text(views, R.id.widget_until, caption, FontRole.CAPTION)
        } else {
            // Stopped on the static path so the hidden chronometer does not keep running.
            views.setChronometer(R.id.widget_chrono, SystemClock.elapsedRealtime(), null, false)
            views.setViewVisibility(R.id.widget_count_row, View.GONE)
            // An empty static text hides that view entirely as well.
            views.setViewVisibility(R.id.widget_count_static,
                if (staticText.isEmpty()) View.GONE else View.VISIBLE)
            fit.text(views, R.id.widget_count_static, staticText, FontRole.STATIC_COUNT)
        }
    }

    /**
     * Same request code, action and target on every call, so cancel and reschedule find the same
     * PendingIntent.
     */
    private fun tickIntent(context: Context) = PendingIntent.getBroadcast(
        context, RC_TICK,
        Intent(context, NextLessonWidget::class.java).setAction(ACTION_TICK),
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)

    private fun scheduleTick(context: Context, at: LocalDateTime) {
        val am = context.getSystemService(AlarmManager::class.java)
        // One second is added so the tick fires just after the change moment rather than exactly
        // on it; a change at 10:30:00 triggers at 10:30:01.
        val triggerMs = at.atZone(COLLEGE_ZONE).toInstant().toEpochMilli() + 1_000
        val pi = tickIntent(context)
        try {
            // RTC alarms do not wake the device; exact timing is used only when allowed, otherwise
            // a one-minute window starting at triggerMs.
            if (AlarmScheduler.canScheduleExact(context)) {
                am.setExact(AlarmManager.RTC, triggerMs, pi)
            } else {
                // Без точных будильников — окно в минуту.
                am.setWindow(AlarmManager.RTC, triggerMs, 60_000, pi)
            }
        } catch (e: SecurityException) {
            // A SecurityException from setExact falls back to the same one-minute window.
            am.setWindow(AlarmManager.RTC, triggerMs, 60_000, pi)
        }
    }

    fun cancelTick(context: Context) {
        context.getSystemService(AlarmManager::class.java).cancel(tickIntent(context))
    }

    // ── Адаптивная типографика в RemoteViews ──────────────────────────────────────
    private enum class FontRole(
        val maxSp: Float, val minSp: Float, val lines: Int, val typeface: Typeface,
    ) {
        /**
         * Max and min size in sp, line count for the width budget, and a typeface used only for
         * measuring, since text() never sets it on the view.
         */
        STATE(12f, 9.5f, 1, Typeface.create("sans-serif", Typeface.NORMAL)),
        SUBJECT(20f, 14f, 2, Typeface.create("sans-serif-medium", Typeface.NORMAL)),
        STATIC_COUNT(22f, 14f, 1, Typeface.create("sans-serif-medium", Typeface.NORMAL)),
        CAPTION(12f, 9.5f, 1, Typeface.create("sans-serif", Typeface.NORMAL)),
        META(12.5f, 10f, 1, Typeface.create("sans-serif", Typeface.NORMAL)),
        ALARM(13f, 10.5f, 1, Typeface.create("sans-serif-medium", Typeface.NORMAL)),
    }

    /** Подгоняет кегль под ширину: подбирает максимальный размер (шагом 0.5sp), при котором
     *  текст влезает в [availablePx], иначе — минимальный. Для многострочных ролей бюджет —
     *  ширина × число строк × 0.88. */
    private class TextFitter(context: Context, widthDp: Int) {
        private val metrics = context.resources.displayMetrics
        /**
         * Example: 250dp minus 28dp gives 222dp, converted to pixels for the device density, e.g.
         * 444px at density 2.
         */
        private val availablePx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            (widthDp - SIDE_PADDING_DP).coerceAtLeast(60f),
            metrics,
        )
        /**
         * One Paint is reused across calls; its typeface and size are reset before each
         * measurement.
         */
        private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

        fun text(views: RemoteViews, viewId: Int, text: String, role: FontRole) {
            views.setTextViewText(viewId, text)
            views.setTextViewTextSize(viewId, TypedValue.COMPLEX_UNIT_SP, sizeFor(text, role))
        }

        private fun sizeFor(text: String, role: FontRole): Float {
            // Empty text keeps the maximum size without measuring.
            if (text.isEmpty()) return role.maxSp
            paint.typeface = role.typeface
            // Для плашки будильника из ширины вычитается ещё 28dp.
            val warnReserve = if (role == FontRole.ALARM) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 28f, metrics) else 0f
            // Example, SUBJECT at 444px available: budget = 444 × 2 × 0.88 = 781.44px; single-line
            // roles use the width unchanged.
            val budget = (availablePx - warnReserve) * if (role.lines > 1) role.lines * 0.88f else 1f
            var sp = role.maxSp
            // minSp itself is never measured; it is returned whether or not the text fits, e.g.
            // SUBJECT tries 20, 19.5 … 14.5, then returns 14.
            while (sp > role.minSp) {
                paint.textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, metrics)
                if (paint.measureText(text) <= budget) return sp
                sp -= 0.5f
            }
            return role.minSp
        }
    }
}

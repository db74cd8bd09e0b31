/*
 * Checks WeatherSource against a local weather server that answers for three sources, Open-Meteo,
 * its mirror and met.no, each with an HTTP status that can be set. A test picks the answering
 * source by failing the others, sets the weather conditions, then compares describeNow's advice
 * text, fetchDetailed's Result or the notification from notifyIfNeeded. The @Before method saves
 * the conditions; the @After method restores them, sets every source back to 200 and calls
 * pointHere before endProcess, so no failure leaks into the next test.
 */
package schedule.felizius.data

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import stubs.WeatherServer.Conditions
import stubs.WeatherServer.Source

@RunWith(AppRunner::class)
class WeatherSourceTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val weather get() = TestHost.stubs.weather
    private lateinit var saved: Conditions

    @Before fun start() {
        saved = weather.conditions
    }

    @After fun end() {
        weather.conditions = saved
        Source.entries.forEach { weather.setStatus(it, 200) }
        TestHost.stubs.pointHere()
        TestHost.endProcess()
    }

    @Test fun primaryAnswersWithAdviceForRainColdAndWind() {
        // The fastest usable answer wins, so the backups are made to fail.
        weather.setStatus(Source.OPEN_METEO_MIRROR, 503)
        weather.setStatus(Source.MET_NO, 503)
        // The text shows feels-like −21.4 as −21 and wind 9.6 as 10 m/s; the rain, cold and wind
        // warnings appear in that order.
        weather.conditions = Conditions(temperature = 2.0, apparent = -21.4, precipitation = 1.5, weatherCode = 63, wind = 9.6)
        assertEquals(
            "На улице дождь — не забудьте зонтик. На улице −21 °C по ощущениям — оденьтесь потеплее. " +
                "Сильный ветер, 10 м/с — куртку с капюшоном.",
            WeatherSource.describeNow(ctx),
        )
        // Nothing to warn of: the feels-like temperature only.
        weather.conditions = Conditions(temperature = 6.0, apparent = 4.6, precipitation = 0.0, weatherCode = 2, wind = 3.0)
        // Feels-like 4.6 is rounded to 5 and shown with an explicit plus; with no rain and a wind
        // of 3.0 there is no warning at all.
        assertEquals("Сейчас +5 °C по ощущениям, предупреждать не о чем.", WeatherSource.describeNow(ctx))
    }

    @Test fun afterTheRingTheAdviceIsNotified() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val repo = Repository.get(ctx)
        // Feels-like −3 draws no cold warning and wind 2.0 no wind warning, so rain is the only
        // advice expected.
        weather.conditions = Conditions(temperature = 1.0, apparent = -3.0, precipitation = 0.4, weatherCode = 61, wind = 2.0)
        // notifyIfNeeded returns null and posts nothing while weather is disabled in the settings.
        assertEquals(null, WeatherSource.notifyIfNeeded(ctx))
        repo.updateSettings { it.copy(weather = it.weather.copy(enabled = true)) }
        val text = WeatherSource.notifyIfNeeded(ctx)
        assertEquals("На улице дождь — не забудьте зонтик.", text)
        val shown = shadowOf(ctx.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(Notifications.CH_WEATHER, shown.channelId)
        assertEquals("Погода на улице", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals(text, shown.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test fun backupSourcesAreNamed() {
        weather.conditions = Conditions(temperature = -12.0, apparent = -25.0, precipitation = 0.0, weatherCode = 0, wind = 1.0)
        // With the primary and met.no failing, the mirror answers, and describeNow adds the
        // source's name on a second line.
        weather.setStatus(Source.OPEN_METEO, 503)
        weather.setStatus(Source.MET_NO, 503)
        assertEquals(
            "На улице −25 °C по ощущениям — оденьтесь потеплее.\n(данные: Open-Meteo (запасной адрес))",
            WeatherSource.describeNow(ctx),
        )
        // met.no alone: no apparent temperature there, so the wind chill of -12 °C at 3 m/s.
        weather.conditions = Conditions(temperature = -12.0, apparent = -12.0, precipitation = 0.0, weatherCode = 0, wind = 3.0)
        weather.setStatus(Source.MET_NO, 200)
        weather.setStatus(Source.OPEN_METEO_MIRROR, 503)
        // fetchDetailed exposes which source answered and whether it was the primary.
        val ok = WeatherSource.fetchDetailed() as WeatherSource.Result.Ok
        assertEquals("met.no" to false, ok.sourceTitle to ok.isPrimary)
        // −17.94 is the standard wind chill index for −12 °C at 3 m/s, which is 10.8 km/h.
        assertEquals(-17.94, ok.weather.apparent, 0.01)
        // The computed feels-like −17.94 is rounded to −18 in the text.
        assertEquals("Сейчас −18 °C по ощущениям, предупреждать не о чем.\n(данные: met.no)", WeatherSource.describeNow(ctx))
    }

    @Test fun allSourcesDownListsEachReason() {
        weather.setStatus(Source.OPEN_METEO, 503)
        weather.setStatus(Source.OPEN_METEO_MIRROR, 500)
        // met.no's address points at a closed port, so its failure is a refused connection rather
        // than an HTTP status.
        System.setProperty("weather.metNoUrl", "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}")
        val text = WeatherSource.describeNow(ctx).lines()
        assertEquals(
            listOf(
                "Не удалось получить погоду ни из одного источника:",
                "• Open-Meteo: сервер ответил 503",
                "• Open-Meteo (запасной адрес): сервер ответил 500",
            ),
            text.take(3),
        )
        // The exact exception message comes from the JVM, so only the source prefix and the word
        // "refused" are checked.
        assertTrue(text[3], text[3].startsWith("• met.no: ") && text[3].contains("refused", ignoreCase = true))
        // fetch returns null when every source fails.
        assertEquals(null, WeatherSource.fetch())
    }
}

/*
 * Checks how one group's app.json styles reach the app through the repository: the day's style
 * choice, parsed colours, CSS gradient backgrounds, layered labels, launcher-icon aliases and a
 * downloaded heading font. It also checks CssGradient.parseLayer on its own. The style test copies
 * the sample group 2624 into a new folder, edits its app.json, selects the group, and then asks
 * styleFor and labelsFor about consecutive days. HeadingFonts keeps its cache for the whole
 * process, so after each test it is cleared before TestHost.endProcess runs.
 */
package schedule.felizius.ui

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.LocalDate
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.core.style.ColorStop
import schedule.felizius.core.style.CssGradient
import schedule.felizius.core.style.GradientLayer
import schedule.felizius.data.Repository
import schedule.felizius.ui.theme.HeadingFonts

/** Styles (job 14): a group's app.json styles as the repository, theme fonts and launcher icon use them. */
@RunWith(AppRunner::class)
class StyleTest {
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()

    @After fun end() {
        resetFonts()
        TestHost.endProcess()
    }

    /** HeadingFonts keeps loaded families for the process; Robolectric keeps them between tests. */
    private fun resetFonts() = (HeadingFonts::class.java.getDeclaredField("memory")
        .apply { isAccessible = true }.get(HeadingFonts) as ConcurrentHashMap<*, *>).clear()

    /**
     * True only for an explicit enable; an alias left at its manifest default reports
     * COMPONENT_ENABLED_STATE_DEFAULT and so counts as off here.
     */
    private fun aliasOn(name: String) = ctx.packageManager.getComponentEnabledSetting(
        ComponentName(ctx, "schedule.felizius.$name")) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED

    @Test fun stylesFromAppJsonThroughTheRepository() {
        // The sample's aurora style plus a second one, shuffled by date.
        val dir = File(TestHost.stubs.timetable.dataDir, "sty6")
        // Copies the whole sample group, which sits beside sty6 in the stub data folder, so the
        // new group starts with the sample's timetable and app.json. Overwrite lets a rerun reuse
        // the folder.
        File(dir.parentFile, "2624").copyRecursively(dir, overwrite = true)
        val app = JSONObject(File(dir, "app.json").readText())
        // put returns the style object, so the chain sets shuffle_pool and then adds dawn to its
        // styles map. Dawn's values test the fallbacks: a three-digit hex, a percentage alpha, a
        // colour that doesn't parse, opacity above 1, a url() layer and an empty label.
        app.getJSONObject("style").put("shuffle_pool", JSONArray(listOf("aurora", "dawn")))
            .getJSONObject("styles").put("dawn", JSONObject("""{"name": "Рассвет", "emoji": "🌅", "icon": 3,
                "colors": {"--bg": "#abc", "--accent": "rgba(255, 128, 0, 50%)", "--text": "bogus"},
                "background": {"layers": "radial-gradient(circle at top left, #fff 10%, transparent), url(x.png)", "opacity": 2},
                "labels": {"today": ""}}"""))
        // The edited file must be on disk before selectGroup below.
        File(dir, "app.json").writeText(app.toString())
        val repo = Repository.get(ctx)
        runBlocking { repo.selectGroup("sty6") }

        // 2025-01-01 is Python ordinal 739252: even, so the pool's first style; the next day the second.
        val day = LocalDate.of(2025, 1, 1)
        val aurora = repo.styleFor(day)!!
        val dawn = repo.styleFor(day.plusDays(1))!!
        // The pool index follows the day's parity, so three days in a row give aurora, dawn and
        // aurora again.
        assertEquals(listOf("aurora", "dawn", "aurora"), (0L..2L).map { repo.styleFor(day.plusDays(it))?.code })

        // Colours: the style's where they parse, the site's otherwise.
        assertEquals(0xFF5FD3B5.toInt(), aurora.colors.accent)
        assertEquals(0xFF565B62.toInt(), aurora.colors.textFaint)
        // #abc expands to AABBCC with full alpha. An alpha of 50% becomes 0x80, since 127.5 of 255
        // rounds up. The text colour "bogus" doesn't parse, so the site's EDEAE3 is used.
        assertEquals(listOf(0xFFAABBCC.toInt(), 0x80FF8000.toInt(), 0xFFEDEAE3.toInt()),
            dawn.colors.let { listOf(it.bg, it.accent, it.text) })

        // Backgrounds: the CSS gradient layers, unknown layers set aside, opacity clamped.
        val stops = listOf(ColorStop(0xFF0F1724.toInt(), 0f), ColorStop(0xFF1D3B4F.toInt(), .6f), ColorStop(0xFF2B5D57.toInt(), 1f))
        // The sample's aurora background is one linear layer at 160 degrees, with stops at 0, 60%
        // and 100%.
        assertEquals(listOf(GradientLayer.Linear(160f, stops)), aurora.background!!.layers)
        assertEquals(.9f, aurora.background!!.opacity)
        val radial = dawn.background!!
        assertEquals(listOf("url(x.png)"), radial.skipped)
        // Dawn's opacity of 2 is clamped to 1.
        assertEquals(1f, radial.opacity)
        // #fff at 10% gives -1, which is 0xFFFFFFFF as a signed Int. Transparent has no position,
        // so resolvedStops puts it at 1, as white with zero alpha.
        assertEquals(listOf(ColorStop(-1, .1f), ColorStop(0x00FFFFFF, 1f)), radial.layers.single().resolvedStops())

        // Labels: the style's over the group's plain ones over the built-in; an empty value falls back.
        val labels = repo.labelsFor(day)
        // A key no layer defines comes back as the key itself.
        assertEquals(listOf("Сегодня в колледже", "расписание 2624", "пар нет", "no_such_key"),
            listOf(labels.today, labels.siteTitle, labels.emptyDay, labels["no_such_key"]))
        // Dawn's empty today label is skipped, so the lower layers' Сегодня shows.
        assertEquals("Сегодня", repo.labelsFor(day.plusDays(1)).today)

        // Launcher icon: today's style's alias, the default with the style off.
        val slot = repo.styleFor()!!.iconSlot!!
        // Besides the chosen alias, this checks that the default and one other style alias are
        // off; for example, slot 1 checks IconStyle3.
        assertTrue(aliasOn("IconStyle$slot") && !aliasOn("IconDefault") && !aliasOn("IconStyle${4 - slot}"))
        // Turning on plainStyle must switch the aliases by itself, with no further call from the
        // test.
        repo.updateSettings { it.copy(plainStyle = true) }
        assertTrue(aliasOn("IconDefault") && !aliasOn("IconStyle$slot"))

        // Heading font: the stylesheet and TTF from the style's font host, kept in app storage.
        resetFonts()
        // Aurora's font comes from the stub font host; a non-null result means the stylesheet and
        // the TTF were both fetched.
        assertNotNull(runBlocking { HeadingFonts.load(ctx, aurora) })
        // The saved file's length equals the length of the TTF the stub serves.
        assertEquals(TestHost.stubs.fonts.ttf.length(), File(ctx.filesDir, "fonts/Comfortaa.ttf").length())
        // Dawn's JSON above names no font, and load returns null for it.
        assertNull(runBlocking { HeadingFonts.load(ctx, dawn) })
    }

    @Test fun gradientForms() {
        // -1 is 0xFFFFFFFF, which is opaque white. Null positions are left for resolvedStops to
        // fill in.
        val bw = listOf(ColorStop(0xFF000000.toInt(), null), ColorStop(-1, null))
        val layers = listOf("linear-gradient(#000, #fff)", "linear-gradient(90deg, #000, #fff)",
            "linear-gradient(to right, #000, #fff)", "linear-gradient(to top left, #000, #fff)",
            "radial-gradient(circle at top left, #000, #fff)", "radial-gradient(ellipse 50% 30% at 25% bottom, #000, #fff)",
            "conic-gradient(#000, #fff)", "linear-gradient(#000)").map { CssGradient.parseLayer(it) }
        // Angles follow CSS: no direction means 180, "to right" is 90 and "to top left" is 315. A
        // radial centre is given in fractions, so "top left" is 0,0 and "25% bottom" is .25,1. An
        // ellipse of 50% 30% gives .5,.3 and circle false. Conic layers and single-stop layers
        // give null.
        assertEquals(listOf(GradientLayer.Linear(180f, bw), GradientLayer.Linear(90f, bw), GradientLayer.Linear(90f, bw),
            GradientLayer.Linear(315f, bw), GradientLayer.Radial(0f, 0f, null, null, true, bw),
            GradientLayer.Radial(.25f, 1f, .5f, .3f, false, bw), null, null), layers)
        // With two stops that have no position, the first goes to 0 and the last to 1.
        assertEquals(listOf(0f, 1f), layers[0]!!.resolvedStops().map { it.position })
    }
}

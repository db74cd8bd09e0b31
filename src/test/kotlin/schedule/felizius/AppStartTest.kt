/*
 * Runs the real app start under Robolectric with native graphics on a 411 by 891 dp screen. It
 * checks that startup made the notification channels, queued one sync job and enabled the default
 * launcher alias. If the group system property is set, it types that group and waits for the input
 * field to go away. It then prints every on-screen text and draws the window into
 * target/screen.png.
 */
package schedule.felizius

import android.app.NotificationManager
import android.content.ComponentName
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.WorkManager
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import schedule.felizius.data.Notifications
import schedule.felizius.ui.MainActivity

/**
 * The start: the stand-ins with the sample data, then the real App and MainActivity. Prints the
 * screen's texts and saves target/screen.png; with -Dgroup=N it enters that group first.
 */
@RunWith(AppRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class AppStartTest {
    /**
     * The rule launches MainActivity before the test body, so App.onCreate has already run when
     * the test reads rule.activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @After fun end() = TestHost.endProcess()

    @Test fun appStartsAndShowsOnboarding() {
        // Reading stubs points the JVM's host settings at this sandbox's servers. The returned
        // value is not used further.
        TestHost.stubs
        val app = rule.activity.application
        // Every step of App.onCreate ran: channels, the sync job, the launcher alias.
        val channels = app.getSystemService(NotificationManager::class.java).notificationChannels.map { it.id }
        assertTrue(channels.containsAll(listOf(Notifications.CH_CHANGES, Notifications.CH_ALARM, Notifications.CH_WEATHER)))
        // Exactly one entry under the unique work name shows the sync job was enqueued once, not
        // duplicated.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("schedule-sync").get().size)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.packageManager.getComponentEnabledSetting(
            ComponentName(app.packageName, "schedule.felizius.IconDefault")))
        rule.onNodeWithText("Продолжить").assertExists()

        System.getProperty("group")?.let { group ->
            rule.onNode(hasSetTextAction()).performTextInput(group)
            rule.onNodeWithText("Продолжить").performClick()
            // Waits up to 10 seconds for every text-input node to disappear, which marks the end
            // of the onboarding step.
            rule.waitUntil(10_000) { rule.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isEmpty() }
        }
        rule.waitForIdle()
        TestHost.screenTexts(rule).forEach { println("screen: $it") }
        val view = rule.activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the PNG covers the whole window.
        // Quality 100 has no effect on PNG, which is lossless.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

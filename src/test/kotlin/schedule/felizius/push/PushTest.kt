/*
 * Checks PushRegistrar and PushService against the timetable server, which records every register
 * and unregister request per group; sent() reads them back as the kind and parsed JSON body. The
 * @Before method writes and selects the group after starting Firebase under the name "host". The
 * @After method deletes every Firebase app before endProcess so the next @Before can initialise
 * that name again. Registration tests feed tokens directly, and message tests call
 * onMessageReceived on a service built by Robolectric.
 */
package schedule.felizius.push

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import schedule.felizius.AppRunner
import schedule.felizius.TestHost
import schedule.felizius.data.Repository
import schedule.felizius.data.writeGroup

/**
 * Push: registration with the timetable server, and FCM's calls into PushService.
 *
 * The host's part, Firebase's start, is done under an app name of its own: the app then counts
 * Firebase as present, while FirebaseMessaging.getInstance() (the default app's) has no token to
 * fetch, so the syncs that settings changes start themselves never go to Google; the token is
 * given as FCM would give it (`knownToken`, `onNewToken`).
 */
@RunWith(AppRunner::class)
class PushTest {
    private val ctx: Application = RuntimeEnvironment.getApplication()
    private val group = "pt-push"
    private val server get() = TestHost.stubs.timetable

    @Before fun start() {
        writeGroup(group)
        // fromResource returns null without Firebase's configuration resources, so `!!` stops the
        // test there.
        FirebaseApp.initializeApp(ctx, FirebaseOptions.fromResource(ctx)!!, "host")
        runBlocking { Repository.get(ctx).selectGroup(group) }
    }

    @After fun end() {
        FirebaseApp.getApps(ctx).forEach { it.delete() }
        TestHost.endProcess()
    }

    private fun sent() = server.registrations(group).map { it.kind to JSONObject(it.body) }

    @Test fun registrationFollowsTheSettings() = runBlocking {
        val repo = Repository.get(ctx)
        PushRegistrar.sync(ctx, knownToken = "tok")
        // A second sync with the same token and settings sends nothing, so only one register is
        // recorded.
        PushRegistrar.sync(ctx, knownToken = "tok")
        assertEquals(listOf("register"), sent().map { it.first })
        assertEquals("tok", sent()[0].second.getString("token"))
        // With no subgroup chosen, the body carries an explicit JSON null.
        assertEquals(JSONObject.NULL, sent()[0].second.get("subgroup"))

        // Changing the subgroup makes the next sync register again, now with subgroup 2.
        repo.updateSettings { it.copy(subgroup = 2) }
        PushRegistrar.sync(ctx, knownToken = "tok")
        assertEquals(listOf("register", "register"), sent().map { it.first })
        assertEquals(2, sent()[1].second.getInt("subgroup"))

        // A new token is registered at once.
        Robolectric.buildService(PushService::class.java).create().get().onNewToken("tok2")
        assertEquals("tok2", sent().last().second.getString("token"))

        // With notifications off, one unregister is sent for the latest token, and the repeated
        // sync adds nothing.
        repo.updateSettings { it.copy(notifications = false) }
        PushRegistrar.sync(ctx, knownToken = "tok2")
        PushRegistrar.sync(ctx, knownToken = "tok2")
        assertEquals(listOf("register", "register", "register", "unregister"), sent().map { it.first })
        assertEquals("tok2", sent().last().second.getString("token"))
    }

    @Test fun scheduleChangeMessageNotifiesAndRefreshes() {
        shadowOf(ctx).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val repo = Repository.get(ctx)
        val manager = ctx.getSystemService(NotificationManager::class.java)
        val service = Robolectric.buildService(PushService::class.java).create().get()
        // Builds a schedule_change data message in which only the target group varies.
        fun message(to: String) = RemoteMessage.Builder("x").addData("kind", "schedule_change").addData("group", to)
            .addData("change_id", "c-1").addData("title", "Замена").addData("body", "ПТ, 2 пара: Литература отменена")
            .addData("day", "ПТ").build()
        // The server's data moves on; only a refresh shows it.
        val file = File(server.dataDir, "$group/data.json")
        // The server's updated_at moves forward, so a later snapshot shows whether a refresh
        // happened.
        file.writeText(JSONObject(file.readText()).put("updated_at", "2025-10-14T09:00:00+07:00").toString())

        // A message for another group posts nothing and leaves the snapshot at the sample's
        // updated_at, so no refresh ran.
        service.onMessageReceived(message("pt-elsewhere"))
        assertEquals(emptyList<Any>(), shadowOf(manager).allNotifications)
        assertEquals("2025-10-13T07:40:00+07:00", repo.snapshot.value.schedule?.updatedAtRaw)

        // A message for the chosen group posts its title and body and refreshes the schedule to
        // the new updated_at.
        service.onMessageReceived(message(group))
        val shown = shadowOf(manager).allNotifications.single()
        assertEquals("Замена", shown.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("ПТ, 2 пара: Литература отменена", shown.extras.getString(Notification.EXTRA_TEXT))
        assertEquals("2025-10-14T09:00:00+07:00", repo.snapshot.value.schedule?.updatedAtRaw)

        // The same change again (another channel delivered it): no second notification.
        manager.cancelAll()
        // The message is identical to the one before, and it produces no notification.
        service.onMessageReceived(message(group))
        assertEquals(emptyList<Any>(), shadowOf(manager).allNotifications)
    }
}

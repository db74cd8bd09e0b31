/*
 * Handles FCM callbacks for this app. On a token rotation it forces re-registration with the new
 * token. On a schedule_change message for the selected group, it shows the notification once per
 * change id, marks the id seen, then refetches the schedule. Each network step blocks for at most
 * 15 seconds.
 */
package schedule.felizius.push

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull
import schedule.felizius.data.Notifications
import schedule.felizius.data.RefreshSource
import schedule.felizius.data.Repository

/**
 * FCM delivery channel. Handles data messages of `kind: schedule_change`: shows the
 * notification and refetches the schedule.
 */
class PushService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        runBlocking {
            // The forced sync sends the new token straight away.
            withTimeoutOrNull(15_000) { PushRegistrar.sync(applicationContext, true, token) }
        }
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        if (data["kind"] != "schedule_change") return

        val repo = Repository.get(applicationContext)
        // Messages for another group are dropped before the refresh too.
        if (data["group"] != repo.settings.value.group) return

        // Another channel already delivered this change — only the data fetch matters.
        val changeId = data["change_id"].orEmpty()
        // With no change_id nothing can be deduplicated, so such a message notifies every time.
        val alreadySeen = changeId.isNotEmpty() && repo.prefs.isSeen(changeId)
        if (!alreadySeen) {
            if (repo.settings.value.notifications) {
                Notifications.showChange(applicationContext,
                    data["title"].orEmpty().ifEmpty { repo.labelsFor().changes },
                    data["body"].orEmpty(), data["day"], changeId.ifEmpty { null })
            }
            // Marked seen even with notifications off, so turning them on later won't replay this
            // change.
            if (changeId.isNotEmpty()) repo.prefs.markSeen(listOf(changeId))
        }

        runBlocking {
            // Runs even for an already-seen change.
            withTimeoutOrNull(15_000) { repo.refresh(RefreshSource.PUSH) }
        }
    }
}

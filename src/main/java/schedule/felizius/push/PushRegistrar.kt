package schedule.felizius.push

import android.content.Context
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.tasks.await
import org.json.JSONObject
import schedule.felizius.BuildConfig
import schedule.felizius.data.Api
import schedule.felizius.data.ApiResult
import schedule.felizius.data.Repository

/**
 * Keeps the backend's push registry in step with this device: the group and
 * per-device options are sent only when they change, or when the last registration
 * is older than [REFRESH_EVERY].
 */
object PushRegistrar {

    /** Re-register cadence when nothing changed. */
    private val REFRESH_EVERY = TimeUnit.DAYS.toMillis(7)

    /** Whether a Firebase app is initialized in this build. */
    fun isAvailable(context: Context): Boolean =
        runCatching { FirebaseApp.getApps(context).isNotEmpty() }.getOrDefault(false)

    /**
     * Registers or unregisters this device's push token for the current group.
     * [knownToken] is given on a token rotation, where it is already in hand.
     */
    suspend fun sync(context: Context, force: Boolean = false, knownToken: String? = null) =
        withContext(Dispatchers.IO) {
            if (!isAvailable(context)) return@withContext
            val repo = Repository.get(context)
            val prefs = repo.prefs
            val settings = repo.settings.value
            val group = settings.group ?: return@withContext
            // A given token skips the fetch. If no token can be had, nothing is sent and the
            // stored state is left as it was.
            val token = knownToken
                ?: runCatching { FirebaseMessaging.getInstance().token.await() }.getOrNull()
                ?: return@withContext

            // Pushes are off: the registration (if any) is dropped and not re-added.
            if (!settings.notifications) {
                if (prefs.registeredKey != null) {
                    val r = Api.postJson(Api.groupPath(group, "api/app/unregister"),
                        JSONObject().put("token", token))
                    // On failure the stored key stays, so the next sync tries to unregister again.
                    if (r is ApiResult.Ok) prefs.registeredKey = null
                }
                return@withContext
            }

            // Every value that the backend stores goes into the key, including the app version, so
            // a change to any of them forces a new registration. For example, "g1|tok|true||8" is
            // the key when there is no subgroup.
            val key = listOf(group, token, settings.plainStyle, settings.subgroup, BuildConfig.VERSION_CODE)
                .joinToString("|")
            // For example, a registration made 8 days ago is stale and is sent again even with an
            // unchanged key.
            val stale = System.currentTimeMillis() - prefs.registeredAt >= REFRESH_EVERY
            // Only a forced sync skips this guard.
            if (!force && key == prefs.registeredKey && !stale) return@withContext

            val body = JSONObject()
                .put("token", token)
                .put("plain_style", settings.plainStyle)
                .put("subgroup", settings.subgroup ?: JSONObject.NULL)
                .put("app_version", BuildConfig.VERSION_CODE)
            // The version sent here must match the one in the key, or the guard above goes out of
            // step.
            val r = Api.postJson(Api.groupPath(group, "api/app/register"), body)
            // On failure the stored key stays as it was, so the next sync tries again.
            if (r is ApiResult.Ok) {
                prefs.registeredKey = key
                prefs.registeredAt = System.currentTimeMillis()
            }
        }
}

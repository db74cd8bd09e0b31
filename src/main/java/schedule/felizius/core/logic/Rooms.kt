package schedule.felizius.core.logic

import schedule.felizius.core.style.Labels

/** Audience display: room "Д" marks a remote lesson. */
object Rooms {
    fun isRemote(room: String?): Boolean =
        room?.trim()?.uppercase() == "Д"

    /**
     * Missing / blank room → no suffix. "Д" → [Labels.remote]. Any other room token → "[Labels.room] N".
     */
    fun label(room: String?, labels: Labels): String {
        val r = room?.trim().orEmpty()
        if (r.isEmpty()) return ""
        // r is already trimmed, and isRemote ignores case, so "д" or " Д " also gets the remote
        // label.
        if (isRemote(r)) return labels.remote
        return "${labels.room} $r"
    }
}

/*
 * Three outcomes of probing a server: still waiting, online with player counts, latency, MOTD and
 * icon, or offline with a reason.
 */
package dev.quadavio.app

import android.graphics.Bitmap

sealed interface ServerStatus {
    data object Pinging : ServerStatus
    data class Online(val players: Int, val max: Int, val ms: Int, val motd: String, val icon: Bitmap?) : ServerStatus
    data class Offline(val why: String) : ServerStatus
}

package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Anker eines Timers aus [TimerStand], [Zeitmarke] und Kette.
 *
 * [vomServer] gibt an, ob der Anker vom Server stammt.
 */
@Serializable
data class TimerAnker(
    val stand: TimerStand,
    val marke: Zeitmarke,
    val kette: String,
    val vomServer: Boolean = true,
) {
    /**
     * Start-ID aus dem Anker-Stand, sofern sie nicht lokal (beginnt mit [LOKAL])
     * und nicht leer ist – sonst null.
     */
    val timerStart: String?
        get() {
            val start = stand.start
            // A start beginning with LOKAL has no server ID, so it counts as missing; for example
            // "lokal-3" and a whitespace-only start both give null.
            if (!start.startsWith(LOKAL) && !start.isBlank()) {
                return start
            }
            return null
        }

    companion object {
        /** Markiert einen rein lokal begonnenen Timer (keine serverseitige ID). */
        const val LOKAL = "lokal-"
    }
}

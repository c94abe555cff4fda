package de.norladex.app.daten

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject

/** Ein Auftrag mit Art, Zeitmarke und optionalen Timerdaten. */
@Serializable
data class Auftrag(
    val id: String,
    val art: String,
    val marke: Zeitmarke,
    val kette: String = "",
    val timerStart: String? = null,
    val daten: JsonObject = JsonObject(emptyMap()),
    val titel: String = "",
    val sekunden: Long = 0,
) {
    /** Alle Aufträge außer der Art [ZEIT] betreffen den Timer. */
    val amTimer: Boolean get() = art != ZEIT

    companion object {
        /**
         * Only this value makes amTimer false; any other art string, even one not listed here,
         * counts as a timer order.
         */
        const val ZEIT = "zeit"
        const val START = "start"
        const val STOPP = "stopp"
        const val PAUSE = "pause"
        const val FORTSETZEN = "fortsetzen"
        const val ABBRECHEN = "abbrechen"
    }
}

package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ein laufender (oder pausierter) Timer.
 *
 * @property pausiert Ob der Timer gerade pausiert ist.
 * @property start Startzeitpunkt.
 * @property sekunden Abgelaufene Zeit in Sekunden.
 * @property ticket Verknuepftes Ticket, oder `null`.
 * @property projekt Verknuepftes Projekt, oder `null`.
 * @property einsatzart Schluessel der Einsatzart.
 * @property einsatzartText Lesbarer Text der Einsatzart.
 * @property beschreibung Freitext-Notiz zur Taetigkeit.
 */
@Serializable
data class TimerStand(
    val pausiert: Boolean = false,
    val start: String = "",
    val sekunden: Long = 0,
    val ticket: TicketKurz? = null,
    val projekt: ProjektKurz? = null,
    val einsatzart: String = "",
    @SerialName("einsatzart_text") val einsatzartText: String = "",
    val beschreibung: String = "",
) {
    /** Anzeige des Ziels: "Ticketnummer · Kunde" bzw. "Projekt · Kunde"; das Ticket hat Vorrang. */
    val ziel: String
        get() {
            // Null parts are dropped before joining, so a ticket without a kunde shows only its
            // number, with no trailing " · ". A set ticket returns here even when a projekt is
            // also set.
            ticket?.let { return listOfNotNull(it.nummer, it.kunde?.name).joinToString(" · ") }
            projekt?.let { return listOfNotNull(it.name, it.kunde?.name).joinToString(" · ") }
            // With neither ticket nor projekt set, the display text is empty.
            return ""
        }
}

package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Eine Zeitbuchung. */
@Serializable
data class Zeit(
    val id: Int = 0,
    val datum: String = "",
    val start: String = "",
    val ende: String = "",
    val minuten: Int = 0,
    val beschreibung: String = "",
    @SerialName("einsatzart_text") val einsatzartText: String = "",
    val ticket: TicketKurz? = null,
    val projekt: ProjektKurz? = null,
    val kunde: KundeKurz? = null,
) {
    /** Worauf die Zeit gebucht wurde: Ticket → Projekt → Kunde. */
    val worauf: String
        get() = ticket?.nummer ?: projekt?.name ?: kunde?.name ?: ""
}

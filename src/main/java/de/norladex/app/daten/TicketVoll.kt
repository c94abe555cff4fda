package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Geöffnetes Ticket mit vollständigem Inhalt. */
@Serializable
data class TicketVoll(
    val nummer: String = "",
    val titel: String = "",
    val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    val prioritaet: String = "",
    @SerialName("prioritaet_text") val prioritaetText: String = "",
    val kunde: KundeKurz? = null,

    @SerialName("neue_kundenantwort") val neueKundenantwort: Boolean = false,
    val gesperrt: Boolean = false,
    val meins: Boolean = false,
    @SerialName("darf_zeit_erfassen") val darfZeitErfassen: Boolean = false,

    // Optional, leer wenn nicht enthalten.
    val beschreibung: String = "",
    val zustaendig: String = "",
    val beteiligte: List<String> = emptyList(),

    val kontakt: Kontakt = Kontakt(),
    @SerialName("kunde_einzelheiten") val kundendaten: Kundendaten = Kundendaten(),
    val vertrag: Vertragsbuchung = Vertragsbuchung(),
    val rechte: Rechte = Rechte(),
    @SerialName("status_auswahl") val statusAuswahl: List<Auswahl> = emptyList(),
    val nachrichten: List<Nachricht> = emptyList(),
    val anhaenge: List<Anhang> = emptyList(),
) {
    /** Kurzform mit den Kopfdaten des Tickets. */
    val kurz: TicketKurz
        get() = TicketKurz(nummer, titel, status, statusText, prioritaet, prioritaetText, kunde, neueKundenantwort, gesperrt, meins, darfZeitErfassen)
}

package de.norladex.app.ui.tickets

import de.norladex.app.daten.Anhang
import de.norladex.app.daten.Auswahl
import de.norladex.app.daten.Foto
import de.norladex.app.daten.TicketVoll

/**
 * Zustand der Ticketansicht: Ticket, Ladezustand, Fehler und Eingaben.
 */
data class TicketZustand(
    val ticket: TicketVoll? = null,
    val ladend: Boolean = false,
    val hinweis: String? = null,
    val nichtGefunden: Boolean = false,
    val blatt: Blatt? = null,
    val sendet: Boolean = false,
    val fehler: String? = null,
    val text: String = "",
    val anKunden: Boolean = false,
    val fotos: List<Foto> = emptyList(),
    val fuerKunden: Set<Foto> = emptySet(),
    val anhang: Anhang? = null,
    val loeschenFragen: Boolean = false,
    val neuerStatus: String = "",
    val notiz: String = "",
    val einsatzart: String = "remote",
    /** Die Einsatzarten des Servers für das Timer-Blatt. */
    val einsatzarten: List<Auswahl> = emptyList(),
    val aufVertrag: Boolean = false,
)

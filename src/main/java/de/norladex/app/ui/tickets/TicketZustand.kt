package de.norladex.app.ui.tickets

import de.norladex.app.daten.Anhang
import de.norladex.app.daten.Foto
import de.norladex.app.daten.TicketVoll

/**
 * Zustand der Ticketansicht: Ticket, Ladezustand, Fehler und Eingaben.
 */
data class TicketZustand(
    val ticket: TicketVoll? = null,
    val laedt: Boolean = false,
    val fehler: String? = null,
    val weg: Boolean = false,
    val blatt: Blatt? = null,
    val sendet: Boolean = false,
    val blattFehler: String? = null,
    val text: String = "",
    val anKunden: Boolean = false,
    val fotos: List<Foto> = emptyList(),
    val fuerKunden: Set<Foto> = emptySet(),
    val anhang: Anhang? = null,
    val loeschenFragen: Boolean = false,
    val neuerStatus: String = "",
    val notiz: String = "",
    val einsatzart: String = "remote",
    val aufVertrag: Boolean = false,
)

/*
 * Immutable snapshot of the ticket list's filters, search, rows and paging, replaced whole through
 * copy.
 */
package de.norladex.app.ui.tickets

import de.norladex.app.daten.TicketKurz

/**
 * Seite is the last page loaded, and weitere tells mehr whether another page exists.
 */
data class TicketsZustand(
    val bereich: String = "alle",
    val status: String = "offene",
    val suche: String = "",
    val tickets: List<TicketKurz> = emptyList(),
    val seite: Int = 1,
    val weitere: Boolean = false,
    val geladen: Boolean = false,
    val laedt: Boolean = false,
    val fehler: String? = null,
)

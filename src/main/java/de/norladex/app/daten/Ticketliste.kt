/*
 * Holds one serializable page of short tickets; defaults give an empty first page.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class Ticketliste(
    val tickets: List<TicketKurz> = emptyList(),
    /** Aktuelle Seite. */
    val seite: Int = 1,
    val weitere: Boolean = false,
)

package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Worauf eine Buchung zielt: ein Ticket oder Projekt. */
@Serializable
data class Buchungsziel(
    val art: String = "",
    val ticket: TicketKurz? = null,
    val projekt: ProjektKurz? = null,
) {
    /**
     * The ticket takes precedence over the project; with neither set, the title is empty.
     */
    val titel: String get() = ticket?.titel ?: projekt?.name.orEmpty()
    val unterzeile: String
        get() = when {
            // listOfNotNull drops a missing customer, so no dangling separator remains.
            ticket != null -> listOfNotNull(ticket.nummer, ticket.kunde?.name).joinToString(" · ")
            projekt != null -> listOfNotNull("Projekt", projekt.kunde?.name).joinToString(" · ")
            else -> ""
        }
    val istTicket: Boolean get() = ticket != null
    /** Schlüssel des Ziels: "t" + Ticketnummer, sonst "p" + Projekt-ID. */
    val schluessel: String get() = ticket?.let { "t${it.nummer}" } ?: "p${projekt?.id}"
}

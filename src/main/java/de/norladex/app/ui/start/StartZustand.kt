package de.norladex.app.ui.start

import de.norladex.app.daten.StartDaten
import de.norladex.app.daten.TicketKurz

/** Daten + Interaktionszustand der Willkommensseite. */
data class StartZustand(
    val daten: StartDaten? = null,
    /** Offene, freie Tickets (höchstens 5). */
    val neue: List<TicketKurz> = emptyList(),
    /** Nummer des Tickets, das gerade übernommen wird. */
    val uebernimmt: String? = null,
    val meldung: String? = null,
    val laedt: Boolean = false,
    val fehler: String? = null,
)

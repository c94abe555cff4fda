package de.norladex.app.ui.tickets

import de.norladex.app.daten.Kunde
import de.norladex.app.daten.NeuerKunde

// Zustand beim Anlegen eines neuen Tickets.
data class TicketNeuZustand(
    val schritt: NeuSchritt = NeuSchritt.Kundenwahl,
    val suche: String = "",
    val kunden: List<Kunde> = emptyList(),
    val ladend: Boolean = false,
    val neu: NeuerKunde = NeuerKunde(),
    val vorschlaege: List<Kunde> = emptyList(),
    val kunde: Kunde? = null,
    val titel: String = "",
    val beschreibung: String = "",
    val prioritaet: String = "mittel",
    val uebernehmen: Boolean = true,
    val angelegt: List<String> = emptyList(),
    val sendet: Boolean = false,
    val meldung: String? = null,
    val oeffnen: String? = null,
)

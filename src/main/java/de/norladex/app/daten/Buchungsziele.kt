package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Worauf gebucht werden kann. */
@Serializable
data class Buchungsziele(
    val zuletzt: List<Buchungsziel> = emptyList(),
    val tickets: List<TicketKurz> = emptyList(),
    val projekte: List<ProjektKurz> = emptyList(),
    val einsatzarten: List<Auswahl> = emptyList(),
)

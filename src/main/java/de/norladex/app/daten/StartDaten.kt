/*
 * Maps a snake_case JSON start payload onto Kotlin properties through SerialName.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let absent keys decode as null, zero or empty lists.
 */
@Serializable
data class StartDaten(
    val timer: TimerStand? = null,
    @SerialName("heute_minuten") val heuteMinuten: Int = 0,
    @SerialName("meine_tickets") val meineTickets: List<TicketKurz> = emptyList(),
    @SerialName("zuletzt_kunden") val zuletztKunden: List<KundeKurz> = emptyList(),
)

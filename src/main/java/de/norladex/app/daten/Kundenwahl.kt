/*
 * Serializable customer selection whose missing fields decode to their defaults.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * alle defaults to true when absent; zurWahl uses the JSON key zur_wahl.
 */
@Serializable data class Kundenwahl(
    val alle: Boolean = true,
    val auswahl: List<Int> = emptyList(),
    @SerialName("zur_wahl")
    val zurWahl: List<WahlKunde> = emptyList(),
)

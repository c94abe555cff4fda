package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Antwort { "minuten": 5, "zeiten": [ { Zeit }, { Zeit } ] }
 */
@Serializable
data class Zeitenliste(
    val minuten: Int = 0,
    val zeiten: List<Zeit> = emptyList()
)

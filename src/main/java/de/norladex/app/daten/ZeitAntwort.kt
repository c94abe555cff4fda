package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Antwort vom Server
 * { "zeit": { Zeit } }
 */
@Serializable
data class ZeitAntwort(
    val zeit: Zeit
)

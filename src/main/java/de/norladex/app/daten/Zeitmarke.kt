package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Zeitmarke
 * { "uhr": 1234567890, "betrieb": 1234567890, "neustart": "2024-01-15T08:30:00+01:00" }
 */
@Serializable
data class Zeitmarke(
    val uhr: Long = 0,
    val betrieb: Long? = null,
    val neustart: String? = null
)

/*
 * Serializable record of three strings; each is optional when decoding because every property has
 * a default.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class ZweiFaktorFrage(
    val marke: String = "",
    val verfahren: String = "",
    val adresse: String = "",
)

/*
 * Serializable record with an integer id and two text fields, all defaulted.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * The defaults let decoding succeed when input leaves out any of these fields.
 */
@Serializable
data class Leistung(
    val id: Int = 0,
    val bezeichnung: String = "",
    val vertrag: String = "",
)

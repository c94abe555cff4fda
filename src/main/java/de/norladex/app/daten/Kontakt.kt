/*
 * Serializable contact record whose defaults let decoding succeed when any field is absent.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class Kontakt(
    val name: String = "",
    val email: String = "",
    val telefon: String = "",
    val arbeitsplatz: String = "",
)

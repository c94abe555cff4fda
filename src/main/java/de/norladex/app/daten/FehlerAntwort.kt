/*
 * Serializable error response in which every field has a default, so missing keys decode as empty
 * or null.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class FehlerAntwort(
    val fehler: String = "",
    val code: String = "",
    val rueckfrage: Rueckfrage? = null,
    val feld: String = "",
    val kunden: List<Kunde> = emptyList(),
)

/*
 * Decoded reply wrapping a Nachricht; the JSON key an_kunden fills anKunden, otherwise false.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class NachrichtAntwort(
    val nachricht: Nachricht,
    @SerialName("an_kunden") val anKunden: Boolean = false,
    val versand: String? = null,
)

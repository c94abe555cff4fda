/*
 * Wraps a decoded ticket: the ticket key is required, while an absent kunde_benachrichtigt key
 * decodes as false.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TicketAntwort(
    val ticket: TicketVoll,
    @SerialName("kunde_benachrichtigt") val kundeBenachrichtigt: Boolean = false,
)

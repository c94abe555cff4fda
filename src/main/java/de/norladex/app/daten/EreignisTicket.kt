/*
 * Ticket reference nested in an event; both fields default to empty strings when absent.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class EreignisTicket(
    val nummer: String = "",
    val titel: String = "",
)

/*
 * Holds one ticket's summary as decoded from JSON, with status and priority each paired with a
 * separate text field, plus an optional customer and several yes/no flags.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys missing from the JSON decode to that default instead of
 * failing; snake_case keys map through SerialName.
 */
@Serializable
data class TicketKurz(
    val nummer: String = "",
    val titel: String = "",
    val status: String = "",
    @SerialName("status_text") val statusText: String = "",
    val prioritaet: String = "",
    @SerialName("prioritaet_text") val prioritaetText: String = "",
    val kunde: KundeKurz? = null,
    @SerialName("neue_kundenantwort") val neueKundenantwort: Boolean = false,
    val gesperrt: Boolean = false,
    val meins: Boolean = false,
    @SerialName("darf_zeit_erfassen") val darfZeitErfassen: Boolean = false,
)

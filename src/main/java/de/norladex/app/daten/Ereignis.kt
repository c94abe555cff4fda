/*
 * Serializable event record, optionally referencing a ticket and a correction.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding accept missing keys; korrekturId is read from the key korrektur_id.
 */
@Serializable
data class Ereignis(
    val art: String = "",
    val titel: String = "",
    val text: String = "",
    val von: String = "",
    val zeit: String = "",
    val ticket: EreignisTicket? = null,
    @SerialName("korrektur_id") val korrekturId: Int? = null,
)

package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Eine Auswahlmöglichkeit: ein Wert und der dazu angezeigte Text. */
@Serializable
data class Auswahl(
    val wert: String = "",
    val text: String = "",
)

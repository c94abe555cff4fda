package de.norladex.app.daten

import kotlinx.serialization.Serializable

// Schalter der Benachrichtigungs-Einstellungen.
@Serializable
data class Benachrichtigungsschalter(
    val kennung: String = "",
    val titel: String = "",
    val text: String = "",
    val an: Boolean = false,
)

package de.norladex.app.daten

import kotlinx.serialization.Serializable

// Ein Gruß aus Logo, Text und Absender; fehlende Felder bleiben leer.
@Serializable
data class Gruss(
    val logo: String = "",
    val text: String = "",
    val absender: String = ""
)

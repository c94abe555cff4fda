package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Was jetzt gilt (`leistung`) und welche Leistungen zur Wahl stehen (`waehlbar`).
 */
@Serializable
data class Vertragsbuchung(
    val leistung: Leistung? = null,
    val waehlbar: List<Leistung> = emptyList(),
)

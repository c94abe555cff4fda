package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Antwort der Einstellungen mit Benachrichtigungsschaltern und Kundenwahl. */
@Serializable
data class EinstellungenAntwort(
    val benachrichtigungen: List<Benachrichtigungsschalter> = emptyList(),
    val kunden: Kundenwahl = Kundenwahl(),
)

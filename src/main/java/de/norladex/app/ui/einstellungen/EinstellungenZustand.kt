/*
 * Holds everything the settings screen shows; the defaults give an empty, error-free state until
 * laden answers.
 */
package de.norladex.app.ui.einstellungen

import de.norladex.app.daten.Benachrichtigungsschalter
import de.norladex.app.daten.Kundenwahl

data class EinstellungenZustand(
    val schalter: List<Benachrichtigungsschalter> = emptyList(),
    val kunden: Kundenwahl = Kundenwahl(),
    val fehler: String? = null,
)

package de.norladex.app.ui.zeit

import de.norladex.app.daten.Zeitenliste

/** UI-Zustand: Liste der Zeiten für den gewählten Zeitraum. */
data class ZeitenZustand(
    val zeitraum: String = "heute",
    val zeitenliste: Zeitenliste? = null,
    val laedt: Boolean = false,
    val fehler: String? = null,
)

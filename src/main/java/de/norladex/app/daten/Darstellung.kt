/*
 * Holds the theme choice in a state flow that starts from the platform key store and falls back to
 * system when nothing valid is stored; setze checks the value, publishes it, then persists it,
 * writing null for system.
 */
package de.norladex.app.daten

import de.norladex.app.Plattform
import de.norladex.app.SchluesselSpeicher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Theme-Auswahl Hell/Dunkel/System.
 */
class Darstellung(plattform: Plattform) {
    private val speicher: SchluesselSpeicher = plattform.speicher
    /**
     * A stored value outside WERTE, such as "blau", starts as system.
     */
    private val _wahl = MutableStateFlow(
        speicher.lies(NAME)?.takeIf { it in WERTE } ?: SYSTEM
    )
    val wahl: StateFlow<String> = _wahl.asStateFlow()

    fun setze(wert: String) {
        // Unknown values leave both the flow and the store unchanged.
        if (wert !in WERTE) return
        _wahl.value = wert
        // "system" ist der Standard und wird nicht gespeichert
        speicher.schreibe(NAME, if (wert == SYSTEM) null else wert)
    }

    companion object {
        const val SYSTEM = "system"
        const val HELL = "hell"
        const val DUNKEL = "dunkel"
        private const val NAME = "darstellung"
        private val WERTE = setOf(SYSTEM, HELL, DUNKEL)
    }
}

/*
 * Holds the immutable state of the time-booking screen, with defaults such as 30 minutes and the
 * "remote" einsatzart.
 */
package de.norladex.app.ui.zeit

import de.norladex.app.daten.Buchungsziel
import de.norladex.app.daten.Buchungsziele
import de.norladex.app.daten.Rueckfrage

/**
 * For example, eigeneMinuten "45" gives a dauer of 45, while "" or "abc" gives null from
 * toIntOrNull, so dauer falls back to minuten, which is 30 by default.
 */
data class ZeitBuchenZustand(
    val suchtext: String = "",
    val buchungsziele: Buchungsziele? = null,
    val laedt: Boolean = false,
    val ziel: Buchungsziel? = null,
    val minuten: Int = 30,
    val eigeneMinuten: String = "",
    val einsatzart: String = "remote",
    val beschreibung: String = "",
    val sendet: Boolean = false,
    val meldung: String? = null,
    val timerLaeuft: Boolean = false,
    val rueckfrage: Rueckfrage? = null,
    val fehlerText: String = "",
    val gesendet: Boolean = false,
) {
    /** Gültige eigene Minuten gehen der gewählten Dauer vor. */
    val dauer: Int get() = eigeneMinuten.toIntOrNull() ?: minuten
}

package de.norladex.app.ui

import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.TimerHalter

/**
 * Der Timer-Fuß-Klick als eigene Koroutine: setzt einen pausierten Timer
 * fort, sonst pausiert er ihn.
 */
suspend fun timerAktion(pausiert: Boolean, halter: TimerHalter) {
    // Only ApiFehler is swallowed. Other exceptions still reach the caller.
    try {
        if (pausiert) {
            halter.fortsetzen()
        } else {
            halter.pause()
        }
    } catch (fehler: ApiFehler) {
        // still: Fehler des Dienstes werden übergangen
    }
}

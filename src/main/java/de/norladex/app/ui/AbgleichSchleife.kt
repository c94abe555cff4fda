package de.norladex.app.ui

import de.norladex.app.daten.Abgleich
import kotlinx.coroutines.delay

/**
 * Die Abgleich-Schleife der App: gleicht sofort ab und danach
 * alle 30 Sekunden erneut.
 */
suspend fun abgleichSchleife(abgleich: Abgleich) {
    // An exception from abgleichen ends the loop. Otherwise only cancellation stops it, at delay.
    while (true) {
        abgleich.abgleichen()
        // The wait starts after each run ends, so runs are 30 s plus run time apart.
        delay(30_000L)
    }
}

package de.norladex.app.daten

import de.norladex.app.Plattform
import kotlin.time.Clock

/**
 * Erzeugt Zeitmarken und misst Intervalle innerhalb desselben Betriebs monoton,
 * also ohne Spruenge, wenn jemand an der Systemuhr dreht.
 */
class Uhr(private val plattform: Plattform) {

    // Einmal erfragen reicht, die Kennung aendert sich im Betrieb nicht
    private val neustart: String? by lazy { plattform.neustartKennung() }

    fun jetzt(): Zeitmarke = Zeitmarke(
        uhr = Clock.System.now().toEpochMilliseconds(),
        betrieb = plattform.betriebszeitMillis(),
        neustart = neustart,
    )

    /**
     * Sekunden, die seit der Marke vergangen sind. Monoton, solange Start und
     * Gegenwart innerhalb desselben Betriebs liegen. Fehlt eine Betriebszeit,
     * fehlt die Kennung der Marke oder passt sie nicht mehr, faellt die Rechnung
     * auf die Wanduhr zurueck.
     */
    fun seit(marke: Zeitmarke): Long {
        val jetzt = jetzt()
        val beideImSelbenBetrieb = marke.betrieb != null &&
            jetzt.betrieb != null &&
            marke.neustart != null &&
            marke.neustart == jetzt.neustart
        // Matching restart IDs but a lower uptime than the mark's cannot be measured
        // monotonically, so the wall clock is used instead.
        val sekunden = if (beideImSelbenBetrieb && jetzt.betrieb >= marke.betrieb) {
            (jetzt.betrieb - marke.betrieb) / 1000
        } else {
            (jetzt.uhr - marke.uhr) / 1000
        }
        // The wall clock can be set back and give a negative difference; that is reported as zero.
        return sekunden.coerceAtLeast(0)
    }
}

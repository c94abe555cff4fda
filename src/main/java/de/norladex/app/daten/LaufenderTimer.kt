package de.norladex.app.daten

/**
 * Ein laufender Timer: der letzte bekannte Stand plus die Marke, an der dieser Stand
 * aufgenommen wurde, gemessen mit der übergebenen Uhr.
 */
class LaufenderTimer(val anker: TimerAnker, private val uhr: Uhr) {
    val stand: TimerStand get() = anker.stand
    val vomServer: Boolean get() = anker.vomServer

    /** Aktuelle Laufzeit in Sekunden – rückt weiter, solange der Timer nicht pausiert ist. */
    fun sekunden(): Long {
        val s = stand
        // Paused: the stored value stands and the clock isn't read.
        if (s.pausiert) return s.sekunden
        // E.g. 120 stored plus 30 elapsed since the marke gives 150.
        return s.sekunden + uhr.seit(anker.marke)
    }
}

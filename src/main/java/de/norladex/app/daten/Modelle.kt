package de.norladex.app.daten

import kotlin.ranges.coerceAtLeast
import kotlin.text.padStart

/** Minuten im Menschenformat, z. B. "2 Std. 45 Min.". */
fun minutenText(minuten: Int): String {
    val std = minuten / 60
    val min = minuten % 60
    // Zero minutes gives "0 Min.", 60 gives "1 Std.".
    return when {
        std > 0 && min > 0 -> "$std Std. $min Min."
        std > 0 -> "$std Std."
        else -> "$min Min."
    }
}

/** Sekunden als Uhrzeit-Anzeige, z. B. "01:02:03". */
fun uhrText(sekunden: Long): String {
    fun zwei(n: Long): String = n.toString().padStart(2, '0')
    // Negative input shows as 00:00:00.
    val s = sekunden.coerceAtLeast(0)
    // Hours do not wrap at 24: 90000 seconds gives "25:00:00".
    return "${zwei(s / 3600)}:${zwei((s % 3600) / 60)}:${zwei(s % 60)}"
}

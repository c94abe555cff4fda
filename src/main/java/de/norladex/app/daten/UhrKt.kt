@file:JvmName("UhrKt")

package de.norladex.app.daten

/** Wie alt etwas ist, grob als Text. */
fun alterText(sekunden: Long): String = when {
    sekunden < 90 -> "gerade eben"
    sekunden < 3_600 -> "vor ${sekunden / 60} Min."
    // Hours run up to 47, so 172,799 s reads "vor 47 Std."
    sekunden < 172_800 -> "vor ${sekunden / 3_600} Std."
    else -> "vor ${sekunden / 86_400} Tagen"
}

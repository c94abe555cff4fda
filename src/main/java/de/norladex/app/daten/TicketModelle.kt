/*
 * Reformats an ISO date-time string into a short day.month. hour:minute label.
 */
package de.norladex.app.daten

fun kurzeZeit(iso: String): String {
    // "2026-07-26T14:30:00" -> "26.07. 14:30"
    val teile = iso.substringBefore('T').split('-')
    // Without a 'T' this is empty, so the check below fails and the input comes back unchanged.
    val zeit = iso.substringAfter('T', "").take(5)
    return if (teile.size == 3 && zeit.length == 5) "${teile[2]}.${teile[1]}. $zeit" else iso
}

/*
 * Serializable customer record whose fields all have defaults, so absent keys still decode; two
 * computed properties derive a short form and a card subtitle.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class Kunde(
    val id: Int = 0,
    val name: String = "",
    val pruefung: Boolean = false,
    val person: String = "",
    val telefon: String = "",
    val adresse: String = "",
    val aktiv: Boolean = true,
) {
    /**
     * Built anew on each read, copying only id, name and pruefung.
     */
    val kurz: KundeKurz get() = KundeKurz(id, name, pruefung)

    // Zweite Kartenzeile: Person und letzte nichtleere Zeile der Adresse,
    // leere Teile entfallen.
    val unterzeile: String
        get() = listOf(person, adresse.lineSequence().lastOrNull { it.isNotBlank() } ?: "")
            .filter { it.isNotBlank() }
            .joinToString(" · ")
}

/*
 * Serializable user profile that derives short display forms of its name.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// Benutzer mit Namen, Unternehmen und Modulen.
@Serializable
data class Benutzer(
    val benutzername: String = "",
    val name: String = "",
    val unternehmen: String = "",
    @SerialName("ist_admin") val istAdmin: Boolean = false,
    val module: Module = Module(),
) {
    /**
     * Text before the first space, so "Anna Berg" gives "Anna"; a blank name or one starting with
     * a space falls back to benutzername.
     */
    val vorname: String get() = name.substringBefore(' ').ifBlank { benutzername }
    /**
     * Uppercased first letters of the first two words, so "anna maria berg" gives "AM"; a name
     * with no words gives "?".
     */
    val kuerzel: String
        get() = name.split(' ').filter { it.isNotBlank() }.take(2)
            .joinToString("") { it.first().uppercase() }.ifBlank { "?" }
}

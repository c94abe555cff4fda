/*
 * Defines a serializable attachment record whose snake_case JSON keys map to camelCase properties,
 * with defaults so that absent fields still decode, plus a derived customer-visibility flag.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Datei oder Bild als Anhang.
 *
 * `sichtbarkeit` ist "intern" oder "kunde".
 */
@Serializable
data class Anhang(
    val id: Int = 0,
    val name: String = "",
    val url: String? = null,
    @SerialName("ist_bild") val istBild: Boolean = false,
    val hinweis: String = "",
    val sichtbarkeit: String = "intern",
    val von: String = "",
    @SerialName("darf_loeschen") val darfLoeschen: Boolean = false,
    @SerialName("darf_aendern") val darfAendern: Boolean = false,
) {
    /**
     * True only for the exact string "kunde", so any other value counts as not customer-visible;
     * it is computed on each access and, having no backing field, is not serialized.
     */
    val fuerKunden: Boolean get() = sichtbarkeit == "kunde"
}

package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so kotlinx.serialization can decode input that omits any key.
 */
@Serializable
data class Nachricht(
    val id: Int = 0,
    val typ: String = "",
    val intern: Boolean = false,
    val absender: String = "",
    val inhalt: String = "",
    val titel: String = "",
    val zeit: String = "",
    val anhaenge: List<Anhang> = emptyList(),
) {
    /**
     * Computed on each access with a case-sensitive match, so it has no backing field and is not
     * serialized.
     */
    val vomKunden: Boolean get() = typ == "kunde"
}

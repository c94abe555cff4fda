/*
 * Serializable record whose absent fields default to id 0, an empty name and a null kunde.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class ProjektKurz(val id: Int = 0, val name: String = "", val kunde: KundeKurz? = null)

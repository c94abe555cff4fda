/*
 * Decodes a list of Ereignis entries plus a stand string; absent keys default to empty.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class Ereignisliste(val ereignisse: List<Ereignis> = emptyList(), val stand: String = "")

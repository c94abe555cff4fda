/*
 * Serializable Kunde list plus a flag; absent fields decode to empty and false.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable data class Kundenliste(val kunden: List<Kunde> = emptyList(), val weitere: Boolean = false)

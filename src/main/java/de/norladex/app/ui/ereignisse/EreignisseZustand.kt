/*
 * Screen state; ereignisse stays null until a load delivers a list.
 */
package de.norladex.app.ui.ereignisse

import de.norladex.app.daten.Ereignis

data class EreignisseZustand(
    val ereignisse: List<Ereignis>? = null,
    val laedt: Boolean = false,
    val fehler: String? = null,
)

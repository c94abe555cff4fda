package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Ein Kunde zur Auswahl. */
@Serializable
data class WahlKunde(val id: Int = 0, val name: String = "")

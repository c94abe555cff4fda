package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Kurzform eines Kunden in Tickets, Projekten, Zeiten und Startdaten. */
@Serializable
data class KundeKurz(val id: Int = 0, val name: String = "", val pruefung: Boolean = false)

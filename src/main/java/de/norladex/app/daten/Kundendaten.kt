package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Einzelheiten zum Kunden eines Tickets; die App liest noch keines ihrer Felder. */
@Serializable
class Kundendaten

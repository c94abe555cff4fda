package de.norladex.app.daten

import kotlinx.serialization.Serializable

// Antwort mit einem Gruß; fehlt er, ist gruss null.
@Serializable
data class GrussAntwort(val gruss: Gruss? = null)

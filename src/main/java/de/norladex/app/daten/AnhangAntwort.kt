package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Antwort mit einem einzelnen Anhang. */
@Serializable
data class AnhangAntwort(
    val anhang: Anhang = Anhang(),
)

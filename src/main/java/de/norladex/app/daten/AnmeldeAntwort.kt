package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Was die Anmeldung liefert: Schlüssel, Benutzer und/oder die Zwei-Faktor-Frage. */
@Serializable
data class AnmeldeAntwort(
    val schluessel: String? = null,
    val benutzer: Benutzer? = null,
    @SerialName("zwei_faktor") val zweiFaktor: ZweiFaktorFrage? = null,
)

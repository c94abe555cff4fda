/*
 * Wraps one Kunde under the key kunde; if the key is missing, it decodes to a default Kunde.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class KundeAntwort(val kunde: Kunde = Kunde())

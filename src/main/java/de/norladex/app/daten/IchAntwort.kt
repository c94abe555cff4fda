/*
 * Wraps one Benutzer as the only field of a serializable response.
 */
package de.norladex.app.daten

import kotlinx.serialization.Serializable

@Serializable
data class IchAntwort(val benutzer: Benutzer)

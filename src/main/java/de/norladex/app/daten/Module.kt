package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Freischaltung einzelner Funktionsbereiche.
 */
@Serializable
data class Module(
    val tickets: Boolean = true,
    val projekte: Boolean = true,
)

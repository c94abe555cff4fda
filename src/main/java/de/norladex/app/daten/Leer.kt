package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * No fields, so it encodes empty; visible inside the module.
 */
@Serializable internal class Leer

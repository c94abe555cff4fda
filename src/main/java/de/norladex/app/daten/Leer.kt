package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * No fields, so it encodes empty; visible only in this file.
 */
@Serializable private class Leer

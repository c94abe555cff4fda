package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Visible only in this file; serialized with the fields marke and code.
 */
@Serializable
private class CodeDaten(val marke: String, val code: String)

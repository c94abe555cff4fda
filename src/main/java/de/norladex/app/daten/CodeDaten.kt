package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Visible inside the module; serialized with the fields marke and code.
 */
@Serializable
internal class CodeDaten(val marke: String, val code: String)

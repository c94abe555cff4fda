/*
 * Holds app version data read with kotlinx.serialization; every field has a default, so missing
 * keys become false, empty or zero.
 */
package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The key mindest_versionscode maps to mindestVersionscode, and all other keys must match the
 * property names exactly.
 */
@Serializable
data class Appversion(
    val verfuegbar: Boolean = false,
    val version: String = "",
    val versionscode: Int = 0,
    @SerialName("mindest_versionscode") val mindestVersionscode: Int = 0,
    val download: String = "",
    val sha256: String = "",
    val neuerungen: List<String> = emptyList(),
)

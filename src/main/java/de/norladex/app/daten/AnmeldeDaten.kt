package de.norladex.app.daten

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Die Anmelde-Bitte an den Server. */
@Serializable
internal class AnmeldeDaten(
    val benutzername: String,
    val passwort: String,
    val geraet: String,
    val merken: Boolean,
    @SerialName("geraet_kennung") val geraetKennung: String,
)

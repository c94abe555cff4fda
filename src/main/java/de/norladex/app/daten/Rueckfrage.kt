package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Die Rückfrage des Servers zum Vertragswechsel: [ziel] ist der Nachfolger, [alt] der bisherige
 * Stand. Beantwortet wird sie mit "nachfolger" oder "behalten".
 */
@Serializable
data class Rueckfrage(val ziel: String = "", val alt: String = "")

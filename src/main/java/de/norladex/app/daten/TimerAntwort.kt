package de.norladex.app.daten

import kotlinx.serialization.Serializable

/**
 * Antwort mit dem aktuellen Timer.
 *
 * @property timer Der laufende (oder pausierte) Timer, oder `null`.
 */
@Serializable
data class TimerAntwort(
    val timer: TimerStand? = null,
)

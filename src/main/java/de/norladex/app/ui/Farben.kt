package de.norladex.app.ui

import androidx.compose.ui.graphics.Color

/** Die Farbpalette der Oberfläche. */
data class Farben(
    val grund: Color,
    val flaeche: Color,
    val rand: Color,
    val text: Color,
    val textLeise: Color,
    val markeHell: Color,
    val markeAufHell: Color,
    val gruen: Color,
    val gruenHell: Color,
    val rot: Color,
    val rotHell: Color,
    val orange: Color,
    val orangeHell: Color,
    val timerleiste: Color,
)

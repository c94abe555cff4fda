/*
 * Fixed top and bottom colors per timer button, one entry each for Start, Pause, Stopp and
 * Verwerfen.
 */
package de.norladex.app.ui

import androidx.compose.ui.graphics.Color

/** Farbpaare der vier Timer-Buttons: [oben] und [unten]. */
enum class Timerfarbe(val oben: Color, val unten: Color) {
    Start(Color(0xFF10B981), Color(0xFF059669)),
    Pause(Color(0xFFF59E0B), Color(0xFFD97706)),
    Stopp(Color(0xFFEF4444), Color(0xFFDC2626)),
    Verwerfen(Color(0xFF94A3B8), Color(0xFF64748B)),
}

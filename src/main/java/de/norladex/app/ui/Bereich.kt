/*
 * Defines a fixed set of app sections, each pairing a display title with a Material icon vector.
 */
package de.norladex.app.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.ui.graphics.vector.ImageVector

/** Die vier Bereiche der App, jeweils mit Titel und Symbol. */
enum class Bereich(val titel: String, val symbol: ImageVector) {
    /**
     * Declaration order sets each ordinal, so Start comes first in entries and values().
     */
    Start("Start", Icons.Filled.Home),
    /**
     * This auto-mirrored icon flips horizontally in right-to-left layouts.
     */
    Tickets("Tickets", Icons.AutoMirrored.Filled.List),
    Zeiten("Zeiten", Icons.Filled.DateRange),
    Einstellungen("Einstellungen", Icons.Filled.Settings),
}

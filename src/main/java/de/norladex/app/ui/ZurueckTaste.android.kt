/*
 * While aktiv is true, a system back press calls zurueck instead of the default handling.
 */
package de.norladex.app.ui

import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable

/** Android: echter System-Zurück-Knopf. */
@Composable
fun ZurueckTaste(aktiv: Boolean, zurueck: () -> Unit) {
    BackHandler(aktiv, zurueck)
}

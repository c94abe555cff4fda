/*
 * Runs the injected updater on a version's download URL and checksum, mirroring its progress and
 * any UpdateFehler message into Compose state.
 */
package de.norladex.app.ui.einstellungen

import androidx.compose.runtime.MutableState

import de.norladex.app.UpdateFehler
import de.norladex.app.daten.Appversion

internal suspend fun downloadUpdate(
    updater: suspend (url: String, sha256: String, onProgress: (Float) -> Unit) -> Unit,
    appversion: Appversion,
    anteil: MutableState<Float?>,
    fehler: MutableState<String?>
) {
    anteil.value = 0.0f
    fehler.value = null
    try {
        updater(appversion.download, appversion.sha256) { value: Float ->
            anteil.value = value
        }
    } catch (e: UpdateFehler) {
        fehler.value = e.message
    } finally {
        // Null progress means no download is running, and this holds after success, failure or
        // cancellation.
        anteil.value = null
    }
}

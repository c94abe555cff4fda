/*
 * Supplies a do-nothing pause-or-dispose result for Compose lifecycle resume/pause effects, and
 * the scope it receives is kept but never read.
 */
package de.norladex.app.ui.einstellungen

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// Beim Pausieren oder Verlassen ist nichts aufzuräumen.
class PauseOrDisposeEffect(
    @Suppress("UNUSED_PARAMETER") private val scope: LifecycleResumePauseEffectScope
) : LifecyclePauseOrDisposeEffectResult {
    override fun runPauseOrOnDisposeEffect() {}
}

/*
 * Supplies the result a Compose resume/pause lifecycle effect returns, whose callback runs when
 * the lifecycle pauses or the effect leaves composition.
 */
package de.norladex.app.ui.start

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

// LifecyclePauseOrDisposeEffectResult-Instanz für onPauseOrDispose des Startbildschirms.
internal class OnPauseOrDisposeResult(
    private val scope: LifecycleResumePauseEffectScope,
) : LifecyclePauseOrDisposeEffectResult {
    /**
     * The body is empty, so pausing or disposing releases nothing.
     */
    override fun runPauseOrOnDisposeEffect() { /* nichts zu beenden */
    }
}

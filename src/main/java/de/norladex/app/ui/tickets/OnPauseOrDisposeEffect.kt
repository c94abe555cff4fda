package de.norladex.app.ui.tickets

import androidx.lifecycle.compose.LifecyclePauseOrDisposeEffectResult
import androidx.lifecycle.compose.LifecycleResumePauseEffectScope

/**
 * Beim Pausieren oder Verlassen des Ticket-Bildschirms ist nichts aufzuräumen.
 */
internal fun LifecycleResumePauseEffectScope.OnPauseOrDisposeEffect(): LifecyclePauseOrDisposeEffectResult =
    onPauseOrDispose { }

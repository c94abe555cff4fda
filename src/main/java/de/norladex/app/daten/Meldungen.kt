package de.norladex.app.daten

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Reicht Meldungstexte über einen Fluss nach oben; bei vollem Puffer fällt die älteste Meldung weg.
 */
class Meldungen {

    /**
     * Replay 0 means a collector that subscribes later sees no earlier texts.
     */
    private val _fluss = MutableSharedFlow<String>(
        replay = 0,
        extraBufferCapacity = 4,
        onBufferOverflow = BufferOverflow.DROP_OLDEST
    )
    val fluss: SharedFlow<String> = _fluss.asSharedFlow()

    fun zeige(text: String) {
        // Never suspends the caller; with no active collector the text is lost.
        _fluss.tryEmit(text)
    }
}

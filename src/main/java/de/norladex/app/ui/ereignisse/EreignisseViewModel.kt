/*
 * Loads events through the session's API into a state flow for the UI. Each successful result is
 * cached under "ereignisse", and that cache is the fallback when offline. Marking a correction as
 * read starts a fresh load.
 */
package de.norladex.app.ui.ereignisse

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Ereignisliste
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.Vorrat
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** ViewModel fuer die Ereignisliste. */
class EreignisseViewModel(
    private val sitzung: Sitzung,
    private val vorrat: Vorrat,
) : ViewModel() {

    /**
     * Only this class writes the state; observers get the read-only zustand.
     */
    private val _zustand = MutableStateFlow(EreignisseZustand())
    val zustand: StateFlow<EreignisseZustand> = _zustand.asStateFlow()

    fun laden() {
        // Shows loading and clears an old error while keeping the current list.
        _zustand.update { it.copy(laedt = true, fehler = null) }
        viewModelScope.launch {
            try {
                val ergebnis = sitzung.api.ereignisse()
                vorrat.merke("ereignisse", Ereignisliste.serializer(), ergebnis)
                _zustand.update {
                    // A fresh state, not a copy, so laedt returns to false and old errors vanish.
                    EreignisseZustand(ereignisse = ergebnis.ereignisse)
                }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) {
                    sitzung.vergessen()
                }
                // Ohne Verbindung wird der zuletzt gemerkte Stand gezeigt
                val gemerkt = if (fehler.keineVerbindung) {
                    vorrat.lies("ereignisse", Ereignisliste.serializer())
                } else {
                    null
                }
                _zustand.update {
                    if (gemerkt != null) {
                        // When offline with a cached list, its hint replaces the error message.
                        it.copy(ereignisse = gemerkt.wert.ereignisse, laedt = false, fehler = gemerkt.hinweis)
                    } else {
                        it.copy(laedt = false, fehler = fehler.message)
                    }
                }
            }
        }
    }

    /** Markiert eine Korrekturmeldung als gelesen und laedt neu. */
    fun gelesen(korrekturId: Int) {
        viewModelScope.launch {
            try {
                sitzung.api.korrekturGelesen(korrekturId)
                // laden launches its own coroutine, so this returns before the reload finishes.
                laden()
            } catch (fehler: ApiFehler) {
                // Only the error changes; the list and loading flag stay as they were.
                _zustand.update { it.copy(fehler = fehler.message) }
            }
        }
    }
}

/*
 * Loads the time entries for a selected period into a StateFlow and stores each successful result
 * under a per-period key. When the connection fails, it shows the stored list instead. zeitraum
 * switches the period, clears the old list and calls laden. laden sets the loading flag and
 * fetches on viewModelScope. It writes a result only if that period is still selected, so a late
 * response for an earlier period cannot overwrite newer state.
 */
package de.norladex.app.ui.zeit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.Vorrat
import de.norladex.app.daten.Zeitenliste
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ZeitenViewModel(private val sitzung: Sitzung, private val vorrat: Vorrat) : ViewModel() {

    private val _zustand = MutableStateFlow(ZeitenZustand())
    val zustand: StateFlow<ZeitenZustand> = _zustand.asStateFlow()

    /** Zeitraum wechseln, die alte Liste verwerfen und neu laden. */
    fun zeitraum(wert: String) {
        _zustand.update { it.copy(zeitraum = wert, zeitenliste = null) }
        laden()
    }

    fun laden() {
        // Read before the coroutine starts, so that when the result arrives it can be checked
        // against the period selected at that point.
        val zeitraum = _zustand.value.zeitraum
        _zustand.update { it.copy(laedt = true, fehler = null) }
        viewModelScope.launch {
            val schluessel = "zeiten/$zeitraum"
            try {
                val geladen = sitzung.api.zeiten(zeitraum)
                vorrat.merke(schluessel, Zeitenliste.serializer(), geladen)

                _zustand.update {
                    if (it.zeitraum == zeitraum) it.copy(zeitenliste = geladen, laedt = false) else it
                }
            } catch (e: ApiFehler) {
                // An invalid login clears the session before any fallback is tried.
                if (e.anmeldungUngueltig) sitzung.vergessen()

                // Ohne Verbindung die zuletzt gemerkte Liste zeigen.
                val gemerkt = if (e.keineVerbindung) {
                    vorrat.lies(schluessel, Zeitenliste.serializer())
                } else {
                    null
                }
                _zustand.update {
                    if (it.zeitraum != zeitraum) it
                    else when {
                        // A stored list clears the loading flag and shows its hinweis as the error
                        // text in place of the exception message.
                        gemerkt != null ->
                            it.copy(zeitenliste = gemerkt.wert, laedt = false, fehler = gemerkt.hinweis)
                        else -> it.copy(laedt = false, fehler = e.message)
                    }
                }
            }
        }
    }
}

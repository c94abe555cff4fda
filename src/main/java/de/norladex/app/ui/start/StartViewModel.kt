/*
 * Runs the start page state: `laden` first shows start data cached in `vorrat`, then runs
 * `abgleich`, fetches live data, caches it, hands its timers to `timerHalter` and adds up to five
 * new free tickets. `uebernehmen` takes over a ticket, drops it from the new list and reloads. All
 * state lives in one `MutableStateFlow`, exposed read-only. The `laedt` and `uebernimmt` flags
 * stop a second call while one is running. An `ApiFehler` with `anmeldungUngueltig` clears the
 * session through `sitzung.vergessen()`.
 */
package de.norladex.app.ui.start

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.norladex.app.daten.Abgleich
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.StartDaten
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.Vorrat
import de.norladex.app.daten.Warteschlange
import de.norladex.app.daten.neueAnfrageId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Die Willkommensseite.
 */
class StartViewModel(
    private val sitzung: Sitzung,
    private val timerHalter: TimerHalter,
    private val vorrat: Vorrat,
    private val abgleich: Abgleich,
    private val schlange: Warteschlange,
) : ViewModel() {

    /**
     * Every change goes through `update` with `copy`, so the coroutines here change only their own
     * fields and leave the rest as they are.
     */
    private val _zustand = MutableStateFlow(StartZustand())
    val zustand: StateFlow<StartZustand> = _zustand.asStateFlow()

    /** Hinweise der Warteschlange. */
    val hinweise: StateFlow<List<String>> = schlange.hinweise

    fun hinweisGelesen(text: String) = schlange.hinweisGelesen(text)

    /**
     * Lädt die Startseite: zuerst die gemerkten Daten, dann die Live-Daten.
     * [fehlerText] (etwa der Grund einer abgelehnten Übernahme) bleibt nach dem Laden stehen.
     */
    fun laden(fehlerText: String? = null) {
        // A call made while `laedt` is true is ignored, and that includes the `laden()` calls from
        // `uebernehmen`.
        if (_zustand.value.laedt) return
        _zustand.update { it.copy(laedt = true, fehler = fehlerText) }
        viewModelScope.launch {
            // Erst die gemerkten Daten zeigen.
            val gemerkt = vorrat.lies(START, StartDaten.serializer())
            if (gemerkt != null) {
                // Cached data only fills an empty state. Data that is already shown is not
                // replaced by older cached data.
                _zustand.update { z -> if (z.daten == null) z.copy(daten = gemerkt.wert) else z }
            }
            try {
                // An `ApiFehler` from the sync skips the live fetch and goes to the outer catch,
                // just like a failed `start()` call.
                abgleich.abgleichen()
                val daten = sitzung.api.start()
                vorrat.merke(START, StartDaten.serializer(), daten)
                timerHalter.uebernehmen(daten.timer)
                // `fehlerText` is set again here, so a reason passed in stays visible after a
                // successful load.
                _zustand.update { it.copy(daten = daten, laedt = false, fehler = fehlerText) }
                abgleich.ticketsVorladen(daten.meineTickets.map { it.nummer })
                // Die neuen Tickets sind Zusatz: ein Fehler dort behält die
                // bisherige Liste, außer die Anmeldung ist ungültig.
                val neue = try {
                    // Only the first page of this listing is asked for, and it is cut to
                    // `MAX_NEUE` (5) entries.
                    sitzung.api.tickets("frei", "offene", "", 1).tickets
                        .take(MAX_NEUE)
                } catch (fehler: ApiFehler) {
                    // This rethrow reaches the outer catch, which then clears the session.
                    if (fehler.anmeldungUngueltig) throw fehler
                    _zustand.value.neue
                }
                _zustand.update { it.copy(neue = neue) }
            } catch (fehler: ApiFehler) {
                // Offline with a cache entry, the user sees `gemerkt.hinweis` and not the error
                // message. Without a cache entry, or with any other error, `fehler.message` is
                // shown.
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                // Offline mit gemerkten Daten zeigt statt des Fehlers deren Hinweis.
                else _zustand.update {
                    it.copy(
                        laedt = false,
                        fehler = if (fehler.keineVerbindung && gemerkt != null) gemerkt.hinweis else fehler.message,
                    )
                }
            }
        }
    }

    /**
     * Ticket übernehmen.
     */
    fun uebernehmen(nummer: String) {
        // Only one takeover runs at a time, and `uebernimmt` holds its ticket number until it
        // ends.
        if (_zustand.value.uebernimmt != null) return
        _zustand.update { it.copy(uebernimmt = nummer, meldung = null, fehler = null) }
        viewModelScope.launch {
            try {
                sitzung.api.ticketUebernehmen(nummer, neueAnfrageId())
                // Sofort aus der Liste nehmen; laden() holt danach die Live-Daten.
                _zustand.update { z ->
                    z.copy(
                        uebernimmt = null,
                        meldung = "$nummer übernommen",
                        neue = z.neue.filterNot { it.nummer == nummer },
                    )
                }
                laden()
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                else {
                    // Fehler melden, dann Live-Daten ziehen.
                    _zustand.update { it.copy(uebernimmt = null, fehler = fehler.message) }
                    // The message is passed on because `laden` sets `fehler` to its argument both
                    // at start and on success. Without it, the takeover error would be cleared.
                    laden(fehler.message)
                }
            }
        }
    }

    private companion object {
        /**
         * This is the key under which `vorrat` stores and reads the cached start data.
         */
        const val START = "start"
        const val MAX_NEUE = 5
    }
}

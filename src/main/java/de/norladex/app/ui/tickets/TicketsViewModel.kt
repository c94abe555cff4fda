package de.norladex.app.ui.tickets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.Ticketliste
import de.norladex.app.daten.Vorrat
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Die Ticketliste mit Umschalter (Bereich/Status) und Suche.
 * Geladen wird seitenweise, „mehr" holt die nächste Seite.
 */
class TicketsViewModel(
    private val sitzung: Sitzung,
    private val vorrat: Vorrat,
) : ViewModel() {

    private val _zustand = MutableStateFlow(TicketsZustand())
    val zustand: StateFlow<TicketsZustand> = _zustand.asStateFlow()

    /** Ein Wechsel von Bereich oder Status holt neu vom Server. */
    fun bereich(wert: String) = neu { it.copy(bereich = wert) }
    fun status(wert: String) = neu { it.copy(status = wert) }

    fun suche(text: String) {
        _zustand.update { it.copy(suche = text) }
        laden(verzoegert = true)
    }

    /**
     * Ändert die Filter, leert die bisherigen Einträge und lädt die erste Seite neu.
     */
    private fun neu(aenderung: (TicketsZustand) -> TicketsZustand) {
        // A filter change clears old rows so entries of the previous filter never show. A search
        // keeps them visible meanwhile.
        _zustand.update { aenderung(it).copy(tickets = emptyList(), geladen = false) }
        laden()
    }

    /** Lädt die erste Seite neu, auf Wunsch nach einer kurzen Pause. */
    fun laden(verzoegert: Boolean = false) = holen(1, verzoegert)

    /** Holt die nächste Seite, sofern es weitere gibt und gerade nichts lädt oder auf die Suche wartet. */
    fun mehr() {
        val stand = _zustand.value
        // The job runs through the search pause and the load (laedt is set only inside it), so
        // this stops both a second request for the same next page and a page of the new search
        // text appended to rows of the old one.
        if (stand.weitere && lauf?.isActive != true) holen(stand.seite + 1)
    }

    private var lauf: Job? = null

    private fun holen(seite: Int, verzoegert: Boolean = false) {
        lauf?.cancel() // Tippt jemand, gilt nur der letzte Stand
        lauf = viewModelScope.launch {
            // Erst nach einer kurzen Pause, damit nicht jeder Tastendruck eine Anfrage auslöst
            if (verzoegert) delay(300)
            _zustand.update { it.copy(laedt = true, fehler = null) }
            // Read after the pause and after laedt is set, so the request uses the filters current
            // at that moment, not those at call time.
            val stand = _zustand.value
            val suchtext = stand.suche.trim()
            // The key has no search text, so a search falls back to the unfiltered first page
            // stored here.
            val schluessel = "tickets/${stand.bereich}/${stand.status}"
            try {
                val ergebnis = sitzung.api.tickets(stand.bereich, stand.status, suchtext, seite)
                // Nur die erste Seite einer ungefilterten Liste gehört in den Vorrat.
                if (seite == 1 && suchtext.isEmpty()) vorrat.merke(schluessel, Ticketliste.serializer(), ergebnis)
                // Page 1 replaces the list and later pages append. seite and weitere come from the
                // server answer, so mehr() asks for the page after the one actually returned.
                _zustand.update { alt ->
                    alt.copy(
                        tickets = if (seite == 1) ergebnis.tickets
                        else alt.tickets + ergebnis.tickets,
                        seite = ergebnis.seite,
                        weitere = ergebnis.weitere,
                        geladen = true,
                        laedt = false,
                    )
                }
            } catch (fehler: ApiFehler) {
                // An invalid login drops the session, but the cache fallback below still runs.
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                // Kein Netz — für die erste Seite kommt die zuletzt gemerkte Liste aus dem Vorrat.
                val gemerkt = if (fehler.keineVerbindung && seite == 1) {
                    vorrat.lies(schluessel, Ticketliste.serializer())
                } else null
                // weitere = false keeps mehr() from paging past the cached copy, and the cache
                // hint becomes the error text.
                _zustand.update { alt ->
                    if (gemerkt != null) alt.copy(
                        // Der Vorrat zeigt, was beim letzten Mal da war — also auch durch den Filter gehen.
                        tickets = gemerkt.wert.tickets.filter { ticket ->
                            suchtext.isEmpty() || listOf(ticket.nummer, ticket.titel, ticket.kunde?.name)
                                .any { it?.contains(suchtext, ignoreCase = true) == true }
                        },
                        seite = 1,
                        weitere = false,
                        geladen = true,
                        laedt = false,
                        fehler = gemerkt.hinweis,
                    ) else alt.copy(laedt = false, fehler = fehler.message)
                }
            }
        }
    }
}

/*
 * Loads settings from the server and changes switches and the customer selection, all exposed as
 * one state flow. Each change appears in the state at once and is then sent to the server, whose
 * answer replaces the local value. On an ApiFehler the earlier value returns along with the error
 * message, and an invalid login first makes the session forget itself.
 */
package de.norladex.app.ui.einstellungen

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Sitzung
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Lädt und ändert die Einstellungen über den Server. */
class EinstellungenViewModel(private val sitzung: Sitzung) : ViewModel() {

    /**
     * Only this class writes the state; the UI reads the read-only zustand below.
     */
    private val _zustand = MutableStateFlow(EinstellungenZustand())
    val zustand: StateFlow<EinstellungenZustand> = _zustand.asStateFlow()

    fun laden() {
        viewModelScope.launch {
            try {
                val einstellungen = sitzung.api.einstellungen()
                _zustand.update {
                    it.copy(
                        schalter = einstellungen.benachrichtigungen,
                        kunden = einstellungen.kunden,
                        fehler = null,
                    )
                }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                // On failure schalter and kunden keep what they held before; only fehler changes.
                _zustand.update { it.copy(fehler = fehler.message) }
            }
        }
    }

    /** Ein Benachrichtigungs-Schalter. */
    fun setze(kennung: String, an: Boolean) {
        // Taken before the optimistic change so that a failed request can restore it.
        val bisher = _zustand.value.schalter
        // sofort anzeigen, dann auf den Server
        _zustand.update {
            // Only entries with a matching kennung change; an unknown kennung leaves the list as
            // it is, but the request is still sent.
            it.copy(schalter = it.schalter.map { z ->
                if (z.kennung == kennung) z.copy(an = an) else z
            })
        }
        viewModelScope.launch {
            try {
                val antwort = sitzung.api.einstellungSetzen(kennung, an)
                // The server's full list replaces the local one, not just the changed entry.
                _zustand.update { it.copy(schalter = antwort.benachrichtigungen) }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                _zustand.update { it.copy(schalter = bisher, fehler = fehler.message) }
            }
        }
    }

    /** Die Kundenwahl — alle Kunden oder nur eine Auswahl. */
    fun kunden(alle: Boolean, auswahl: List<Int>) {
        val bisher = _zustand.value.kunden
        // Copying bisher keeps its other fields, and unlike setze this also clears an earlier
        // fehler.
        _zustand.update { it.copy(kunden = bisher.copy(alle = alle, auswahl = auswahl), fehler = null) }
        viewModelScope.launch {
            try {
                val antwort = sitzung.api.kundenwahlSetzen(alle, auswahl)
                _zustand.update { it.copy(kunden = antwort.kunden) }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                _zustand.update { it.copy(kunden = bisher, fehler = fehler.message) }
            }
        }
    }

    fun abmelden() {
        viewModelScope.launch { sitzung.abmelden() }
    }
}

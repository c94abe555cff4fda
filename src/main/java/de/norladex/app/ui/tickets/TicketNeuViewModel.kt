package de.norladex.app.ui.tickets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Kunde
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.NeuerKunde
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.neueAnfrageId
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Neues Ticket in zwei Schritten: erst den Kunden suchen oder anlegen, dann das Ticket erfassen.
 * Meldet die API beim Anlegen bereits vorhandene Kunden, werden sie als Vorschläge gezeigt; der
 * Kunde kann dann trotzdem angelegt werden. Jede Anfrage trägt einen Anfrage-Schlüssel, der nach
 * jeder Änderung und jedem Erfolg neu vergeben wird.
 */
class TicketNeuViewModel(
    private val sitzung: Sitzung,
    private val meldungen: Meldungen,
) : ViewModel() {

    private val _zustand = MutableStateFlow(TicketNeuZustand())
    val zustand: StateFlow<TicketNeuZustand> = _zustand.asStateFlow()

    private var suchlauf: Job? = null
    private var anfrageId: String = neueAnfrageId()

    init {
        kundenLaden("")
    }

    fun suche(text: String) {
        _zustand.update { it.copy(suche = text) }
        // Each keystroke cancels the pending wait or a load still running, so a late answer to an
        // older text never replaces the newer list. The list loads once typing has paused for 300 ms.
        suchlauf?.cancel()
        suchlauf = viewModelScope.launch {
            delay(300)
            kundenLaden(text)
        }
    }

    private fun kundenLaden(text: String) {
        _zustand.update { it.copy(ladend = true) }
        suchlauf = viewModelScope.launch {
            try {
                val ergebnis = sitzung.api.kunden(text.trim())
                _zustand.update { it.copy(ladend = false, kunden = ergebnis.kunden, meldung = null) }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                _zustand.update { it.copy(ladend = false, meldung = fehler.message) }
            }
        }
    }

    fun waehle(kunde: Kunde) {
        // Picking a customer starts a new request key, so the ticket request never reuses a key
        // from an earlier request.
        anfrageId = neueAnfrageId()
        _zustand.update { it.copy(kunde = kunde, schritt = NeuSchritt.Ticket, meldung = null, vorschlaege = emptyList()) }
    }

    /** True, wenn ein Schritt zurück genügt – sonst darf der Bildschirm verlassen werden. */
    fun zurueck(): Boolean {
        if (_zustand.value.schritt == NeuSchritt.Kundenwahl) return false
        // Only the step changes, so the chosen customer and the ticket fields remain when the user
        // comes back.
        _zustand.update { it.copy(schritt = NeuSchritt.Kundenwahl, meldung = null, vorschlaege = emptyList()) }
        return true
    }

    fun kundeAnlegenOeffnen() {
        anfrageId = neueAnfrageId()
        _zustand.update {
            // The company is prefilled from the search only while the form is still untouched,
            // e.g. a search of " Müller " gives firma "Müller". Earlier input is kept.
            it.copy(schritt = NeuSchritt.KundeAnlegen, meldung = null, vorschlaege = emptyList(),
                neu = if (it.neu == NeuerKunde()) NeuerKunde(firma = it.suche.trim()) else it.neu)
        }
    }

    fun neu(aenderung: (NeuerKunde) -> NeuerKunde) {
        anfrageId = neueAnfrageId()
        _zustand.update { it.copy(neu = aenderung(it.neu), meldung = null, vorschlaege = emptyList()) }
    }

    /** [trotzdem] legt den Kunden auch dann an, wenn die API bereits vorhandene Kunden meldet. */
    fun kundeSpeichern(trotzdem: Boolean = false) {
        // The request uses this snapshot, so edits made while it is running are not sent.
        val z = _zustand.value
        if (z.sendet) return
        // Either a company or a name is enough.
        if (z.neu.firma.isBlank() && z.neu.name.isBlank()) {
            _zustand.update { it.copy(meldung = "Bitte eine Firma oder einen Namen angeben.") }
            return
        }
        // Setting sendet before launching makes a second tap return at the check above until the
        // request finishes.
        _zustand.update { it.copy(sendet = true, meldung = null) }
        viewModelScope.launch {
            try {
                val kunde = sitzung.api.kundeAnlegen(z.neu, trotzdem, anfrageId)
                // The key is renewed only after success. A retry after a failure sends the same
                // key again, while any edit in between gives a new one.
                anfrageId = neueAnfrageId()
                meldungen.zeige("Kunde angelegt – das Büro prüft die Angaben")
                _zustand.update {
                    it.copy(sendet = false, kunde = kunde, neu = NeuerKunde(),
                        schritt = NeuSchritt.Ticket, vorschlaege = emptyList())
                }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) {
                    sitzung.vergessen()
                } else if (fehler.code == "kunde_vorhanden") {
                    // The existing customers become suggestions and sending is released, so the
                    // user can pick one or call kundeSpeichern(trotzdem = true).
                    _zustand.update { it.copy(sendet = false, vorschlaege = fehler.kunden) }
                } else {
                    _zustand.update { it.copy(sendet = false, meldung = fehler.message) }
                }
            }
        }
    }

    fun titel(wert: String) = geaendert { it.copy(titel = wert) }
    fun beschreibung(wert: String) = geaendert { it.copy(beschreibung = wert) }
    fun prioritaet(wert: String) = geaendert { it.copy(prioritaet = wert) }
    fun uebernehmen(wert: Boolean) = geaendert { it.copy(uebernehmen = wert) }

    private fun geaendert(aenderung: (TicketNeuZustand) -> TicketNeuZustand) {
        anfrageId = neueAnfrageId()
        _zustand.update { aenderung(it).copy(meldung = null) }
    }

    /** [naechstes] behält den Kunden und leert die Felder für das nächste Ticket; sonst wird die Nummer als Hinweis gesetzt. */
    fun ticketSpeichern(naechstes: Boolean) {
        val z = _zustand.value
        // Without a chosen customer, nothing is sent.
        val kunde = z.kunde ?: return
        if (z.sendet) return
        if (z.titel.isBlank()) {
            _zustand.update { it.copy(meldung = "Bitte kurz eintragen, worum es geht.") }
            return
        }
        _zustand.update { it.copy(sendet = true, meldung = null) }
        viewModelScope.launch {
            try {
                val voll = sitzung.api.ticketAnlegen(kunde.id, z.titel.trim(), z.beschreibung.trim(),
                    z.prioritaet, z.uebernehmen, anfrageId)
                anfrageId = neueAnfrageId()
                meldungen.zeige("${voll.nummer} angelegt")
                _zustand.update {
                    // The customer stays selected. Each created number is added to angelegt, and
                    // the priority returns to "mittel".
                    if (naechstes) it.copy(sendet = false, angelegt = it.angelegt + voll.nummer,
                        titel = "", beschreibung = "", prioritaet = "mittel")
                    else it.copy(sendet = false, oeffnen = voll.nummer)
                }
            } catch (fehler: ApiFehler) {
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                _zustand.update { it.copy(sendet = false, meldung = fehler.message) }
            }
        }
    }
}

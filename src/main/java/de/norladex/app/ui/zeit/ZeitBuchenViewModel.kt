/*
 * Drives a time-booking form: it loads booking targets from the API at start and after a debounced
 * search, falling back to a stored full list when there is no connection. All UI state lives in
 * one ZeitBuchenZustand flow, and each action changes it by copy. Booking and starting a timer
 * both go through senden, which rejects a second submit while one is in flight and turns API
 * errors into a message, a Rueckfrage or a logout. The request id stays the same when an unchanged
 * form is retried and is renewed after any edit or a successful send.
 */
package de.norladex.app.ui.zeit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.norladex.app.daten.Abgleich
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Buchungsziel
import de.norladex.app.daten.Buchungsziele
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.Rueckfrage
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.Vorrat
import de.norladex.app.daten.minutenText
import de.norladex.app.daten.neueAnfrageId

import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Eine Zeitbuchung: ein Buchungsziel wählen, Dauer festlegen, fertig.
 */
class ZeitBuchenViewModel(
    private val sitzung: Sitzung,
    private val timerHalter: TimerHalter,
    private val meldungen: Meldungen,
    private val abgleich: Abgleich,
    private val vorrat: Vorrat,
) : ViewModel() {

    /**
     * Holds the current job, which is either the delayed search from suche or the load job that
     * zieleLaden puts in its place, so cancelling it stops either one.
     */
    private var suchlauf: Job? = null

    private val _zustand = MutableStateFlow(ZeitBuchenZustand())
    val zustand: StateFlow<ZeitBuchenZustand> = _zustand.asStateFlow()

    /**
     * Sent with each booking or timer start, so resending an unchanged form after an error reuses
     * this id.
     */
    private var anfrageId = neueAnfrageId()

    init {
        // An empty search loads the full list, and the full list is the only one written to the
        // store.
        zieleLaden("")
    }

    fun suche(text: String) {
        _zustand.update { it.copy(suchtext = text) }
        suchlauf?.cancel()
        suchlauf = viewModelScope.launch {
            // Debounce: each keystroke cancels the pending search or a load still running, so only
            // text left unchanged for 300 ms is loaded and a late older answer never wins.
            delay(300)
            zieleLaden(text)
        }
    }

    private fun zieleLaden(text: String) {
        // laedt is cleared on success and on ApiFehler; a load cancelled by a newer search leaves
        // it set for the next load to clear.
        _zustand.update { it.copy(laedt = true) }
        suchlauf = viewModelScope.launch {
            val suchtext = text.trim()
            try {
                // Only ApiFehler is caught, so cancellation by a newer search passes through and
                // the older result is never written.
                val buchungsziele = sitzung.api.buchungsziele(suchtext)
                // Nur die gesamte Liste wird gemerkt, nicht ein Suchergebnis daraus.
                if (suchtext.isEmpty()) {
                    vorrat.merke("buchungsziele", Buchungsziele.serializer(), buchungsziele)
                }
                _zustand.update { it.copy(buchungsziele = buchungsziele, laedt = false, meldung = null) }
            } catch (fehler: ApiFehler) {
                // An invalid login clears the session and still shows the error text, since the
                // store is read only when the connection is missing.
                if (fehler.anmeldungUngueltig) sitzung.vergessen()
                val gemerkt = if (fehler.keineVerbindung) {
                    vorrat.lies("buchungsziele", Buchungsziele.serializer())
                } else null
                _zustand.update {
                    // When offline with a stored list, the search is applied locally and the
                    // store's hint replaces the error; without a stored list the error text is
                    // shown and the previous targets stay.
                    if (gemerkt != null) {
                        it.copy(
                            buchungsziele = gefiltert(gemerkt.wert, suchtext),
                            laedt = false,
                            meldung = gemerkt.hinweis,
                        )
                    } else {
                        it.copy(laedt = false, meldung = fehler.message)
                    }
                }
            }
        }
    }

    /** Wendet die Suche auf die gemerkte Gesamtliste an; die Einsatzarten bleiben alle. */
    private fun gefiltert(ziele: Buchungsziele, text: String): Buchungsziele {
        if (text.isBlank()) return ziele
        // A null field never matches, so text "mül" keeps a project whose customer name is
        // "Müller" even though the project name lacks it.
        fun passt(vararg teile: String?) = teile.any { it?.contains(text, ignoreCase = true) == true }
        return ziele.copy(
            zuletzt = ziele.zuletzt.filter { passt(it.titel, it.unterzeile) },
            tickets = ziele.tickets.filter { passt(it.nummer, it.titel, it.kunde?.name) },
            projekte = ziele.projekte.filter { passt(it.name, it.kunde?.name) },
        )
    }

    fun waehle(ziel: Buchungsziel?) {
        // Picking or clearing a target counts as a form change, so like geaendert it gets a fresh
        // request id and clears the message.
        anfrageId = neueAnfrageId()
        _zustand.update { it.copy(ziel = ziel, meldung = null) }
    }

    fun minuten(wert: Int) {
        // Choosing a preset empties the own-minutes field.
        geaendert { it.copy(minuten = wert, eigeneMinuten = "") }
    }

    /** Nur Ziffern, höchstens drei Stellen. */
    fun eigeneMinuten(wert: String) {
        // For example "1a2345" becomes "123".
        geaendert { it.copy(eigeneMinuten = wert.filter { c -> c.isDigit() }.take(3)) }
    }

    fun einsatzart(wert: String) {
        geaendert { it.copy(einsatzart = wert) }
    }

    fun beschreibung(wert: String) {
        geaendert { it.copy(beschreibung = wert) }
    }

    /** Jede Änderung am Formular bekommt eine neue Anfrage-ID und löscht die Meldung. */
    private fun geaendert(aenderung: (ZeitBuchenZustand) -> ZeitBuchenZustand) {
        anfrageId = neueAnfrageId()
        _zustand.update { aenderung(it).copy(meldung = null) }
    }

    /**
     * vertragswechsel is passed unchanged to abgleich.zeitBuchen, and callers that omit it send an
     * empty string.
     */
    fun speichern(vertragswechsel: String = "") {
        val z = zustand.value
        // Nothing happens without a target or while a send is in flight, so a double tap cannot
        // book twice.
        val ziel = z.ziel ?: return
        if (z.sendet) return
        // Duration comes from dauer: valid own minutes come before the chosen preset.
        if (z.dauer < 1) {
            // Both validation failures also set timerLaeuft to false, as a valid save does before
            // sending.
            _zustand.update { it.copy(meldung = "Bitte eine Dauer angeben.", timerLaeuft = false) }
            return
        }
        if (z.beschreibung.isBlank()) {
            _zustand.update { it.copy(meldung = "Bitte kurz eintragen, was gemacht wurde.", timerLaeuft = false) }
            return
        }
        _zustand.update { it.copy(timerLaeuft = false) }
        // z was read before validation, so exactly the validated values are booked even if the
        // form changes during sending; the description is trimmed here, not in the state.
        senden {
            val zeit = abgleich.zeitBuchen(
                ziel = ziel,
                minuten = z.dauer,
                beschreibung = z.beschreibung.trim(),
                einsatzart = z.einsatzart,
                vertragswechsel = vertragswechsel,
                anfrageId = anfrageId,
            )
            // A null result means abgleich queued the booking offline, which the second message
            // reports.
            meldungen.zeige(
                if (zeit != null) "${minutenText(zeit.minuten)} gebucht"
                else "Ohne Netz vorgemerkt – wird gebucht, sobald wieder Netz da ist",
            )
        }
    }

    fun timerStarten() {
        val z = zustand.value
        val ziel = z.ziel ?: return
        if (z.sendet) return
        // timerLaeuft is set before the call; speichern sets it back to false.
        _zustand.update { it.copy(timerLaeuft = true) }
        senden {
            // false means the timer was started without a connection and is recorded later, as the
            // message says.
            val online = timerHalter.starten(ziel, z.einsatzart, anfrageId = anfrageId)
            meldungen.zeige(
                if (online) "Timer läuft" else "Timer läuft – ohne Netz, wird nachgetragen",
            )
        }
    }

    fun rueckfrageSchliessen() {
        // Only hides the question; the form and request id stay, so a following save reuses the
        // id.
        _zustand.update { it.copy(rueckfrage = null) }
    }

    private fun senden(aufgabe: suspend () -> Unit) {
        // sendet is set at once, before the coroutine starts, and the sendet checks in speichern
        // and timerStarten rely on this.
        _zustand.update { it.copy(sendet = true, meldung = null, rueckfrage = null) }
        viewModelScope.launch {
            try {
                aufgabe()
                // The id is renewed only after success, so a failed request that is retried
                // unchanged keeps its id.
                anfrageId = neueAnfrageId()
                _zustand.update { it.copy(sendet = false, gesendet = true) }
            } catch (fehler: ApiFehler) {
                when {
                    fehler.anmeldungUngueltig -> sitzung.vergessen()
                    // A Rueckfrage without details still opens with an empty Rueckfrage, and the
                    // error text goes to fehlerText rather than meldung.
                    fehler.istRueckfrage -> _zustand.update {
                        it.copy(
                            sendet = false,
                            rueckfrage = fehler.rueckfrage ?: Rueckfrage(),
                            fehlerText = fehler.message.orEmpty(),
                        )
                    }
                    else -> _zustand.update { it.copy(sendet = false, meldung = fehler.message) }
                }
            }
        }
    }
}

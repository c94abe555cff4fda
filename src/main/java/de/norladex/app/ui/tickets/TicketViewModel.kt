/*
 * Holds the state of one ticket screen in a StateFlow and turns user actions into calls on the
 * session's API. `laden` shows the cached copy from `Vorrat` first and then the fresh ticket from
 * the server. The sheet methods and setters only edit form fields. Every submitting action runs
 * through `handeln`, which blocks a second send while one is running, clears the form on success,
 * and sends failures either to the open sheet or to a message. Each write call carries
 * `anfrageId`, which is renewed when the form changes, a sheet or file opens, or an action
 * succeeds, so retrying an unchanged form after a failure sends the same id again.
 */
package de.norladex.app.ui.tickets

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.Anhang
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Buchungsziel
import de.norladex.app.daten.Buchungsziele
import de.norladex.app.daten.Foto
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.TicketVoll
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.Vorrat
import de.norladex.app.daten.neueAnfrageId
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Zustand und Aktionen der Ticket-Ansicht. */
class TicketViewModel(
    private val sitzung: Sitzung,
    private val timerHalter: TimerHalter,
    private val meldungen: Meldungen,
    private val vorrat: Vorrat,
) : ViewModel() {

    /**
     * The only writable state; the UI reads it through the read-only view below.
     */
    private val _zustand = MutableStateFlow(TicketZustand())
    val zustand: StateFlow<TicketZustand> = _zustand.asStateFlow()

    /**
     * Stays empty until `laden` runs, and every API call uses it, so `laden` must come before any
     * action.
     */
    private var nummer = ""
    private var anfrageId = neueAnfrageId()

    /**
     * Lädt das Ticket. Ist noch keines da, wird zuerst die gemerkte Fassung
     * gezeigt und dann die frische vom Server dazugeholt.
     */
    fun laden(ticketnummer: String = nummer) {
        // The default argument is the stored number, so `laden()` with no argument reloads the
        // same ticket, as `handeln` does on "schon_zugewiesen".
        nummer = ticketnummer
        _zustand.update { it.copy(ladend = true, hinweis = null) }
        viewModelScope.launch {
            val schlüssel = "ticket/$nummer"
            val gemerkt = vorrat.lies(schlüssel, TicketVoll.serializer())
            // The cached copy is used only while no ticket is shown, so a reload never replaces a
            // newer ticket with the older cached one.
            if (gemerkt != null)
                _zustand.update { z -> if (z.ticket == null) z.copy(ticket = gemerkt.wert) else z }

            try {
                val frisch = sitzung.api.ticket(nummer)
                // The fresh ticket is stored under the same key before it is shown, so the next
                // offline start finds it.
                vorrat.merke(schlüssel, TicketVoll.serializer(), frisch)
                _zustand.update { it.copy(ticket = frisch, ladend = false) }
            } catch (e: ApiFehler) {
                when {
                    e.anmeldungUngueltig -> sitzung.vergessen()
                    e.status == 404 ->
                        _zustand.update { it.copy(ladend = false, nichtGefunden = true) }
                    // Without a connection but with a cached copy, the cached ticket stays on
                    // screen and the cache's own hint is shown instead of the error text.
                    e.keineVerbindung && gemerkt != null ->
                        _zustand.update { it.copy(ladend = false, hinweis = gemerkt.hinweis) }
                    else -> _zustand.update { it.copy(ladend = false, hinweis = e.message) }
                }
            }
        }
    }

    /**
     * Each opening starts a new request id and prefills the form: `neuerStatus` takes the ticket's
     * current status, and `aufVertrag` is true only when the ticket's contract has a `leistung`.
     */
    fun oeffne(blatt: Blatt) {
        anfrageId = neueAnfrageId()
        val ticket = _zustand.value.ticket
        _zustand.update {
            it.copy(
                blatt = blatt,
                fehler = null,
                neuerStatus = ticket?.status.orEmpty(),
                notiz = "",
                aufVertrag = ticket?.vertrag?.leistung != null,
            )
        }
        // Die Einsatzarten kommen vom Server wie im Buchungsformular; ohne Netz aus dem Vorrat.
        if (blatt == Blatt.TimerStart && _zustand.value.einsatzarten.isEmpty()) viewModelScope.launch {
            // If the API call fails, the cached "buchungsziele" are used; if neither is available,
            // the list stays empty and the next opening of TimerStart tries again.
            val ziele = try {
                sitzung.api.buchungsziele("")
            } catch (_: ApiFehler) {
                vorrat.lies("buchungsziele", Buchungsziele.serializer())?.wert
            }
            ziele?.let { z -> _zustand.update { it.copy(einsatzarten = z.einsatzarten) } }
        }
    }

    /**
     * The request id is not renewed here, and `neuerStatus`, `notiz`, `einsatzart` and
     * `aufVertrag` are kept; the next `oeffne` resets all of them except `einsatzart`.
     */
    fun schliesse() = _zustand.update {
        it.copy(
            blatt = null,
            fehler = null,
            text = "",
            anKunden = false,
            fotos = emptyList(),
            fuerKunden = emptySet(),
            anhang = null,
            loeschenFragen = false,
        )
    }

    /**
     * Every setter goes through `geaendert`, so each edit gets a new request id and clears the
     * sheet's error.
     */
    fun text(wert: String) = geaendert { it.copy(text = wert) }
    fun anKunden(wert: Boolean) = geaendert { it.copy(anKunden = wert) }
    fun notiz(wert: String) = geaendert { it.copy(notiz = wert) }
    fun neuerStatus(wert: String) = geaendert { it.copy(neuerStatus = wert) }
    fun einsatzart(wert: String) = geaendert { it.copy(einsatzart = wert) }
    fun aufVertrag(wert: Boolean) = geaendert { it.copy(aufVertrag = wert) }

    /** Neue Fotos werden an die Liste gehängt – höchstens zehn. */
    fun fotosDazu(neue: List<Foto>) = geaendert {
        // The new photos are appended and then cut to ten, for example 8 existing plus 5 new keeps
        // the first ten and drops the last three new ones; it also switches to the preview sheet.
        it.copy(blatt = Blatt.FotoVorschau, fotos = (it.fotos + neue).take(10))
    }

    fun fotoEntfernen(foto: Foto) = geaendert {
        // The photo is also removed from `fuerKunden`, so that set only holds photos that are
        // still in the list.
        it.copy(fotos = it.fotos - foto, fuerKunden = it.fuerKunden - foto)
    }

    /** Sichtbar für den Kunden ↔ intern – pro Foto, nicht pro Ticket. */
    fun fotoSichtbarkeit(foto: Foto) = geaendert {
        it.copy(
            fuerKunden = if (foto in it.fuerKunden) it.fuerKunden - foto else it.fuerKunden + foto,
        )
    }

    /** Öffnet das Blatt zu einer Datei. */
    fun anhangOeffnen(anhang: Anhang) {
        // Opening a file starts a new request id and always hides the delete confirmation.
        anfrageId = neueAnfrageId()
        _zustand.update {
            it.copy(blatt = Blatt.Anhang, fehler = null, anhang = anhang, loeschenFragen = false)
        }
    }

    /**
     * Does not go through `geaendert`, so the request id stays the same.
     */
    fun loeschenFragen(wert: Boolean) = _zustand.update { it.copy(loeschenFragen = wert) }

    /** Schaltet die Sichtbarkeit der offenen Datei um. */
    fun anhangSichtbarkeit() {
        val anhang = _zustand.value.anhang ?: return
        // Flips the open file's current visibility, and the success message is chosen from the new
        // value.
        val neu = !anhang.fuerKunden
        handeln(if (neu) "Für den Kunden sichtbar" else "Jetzt intern") {
            sitzung.api.anhangSichtbarkeit(nummer, anhang.id, neu, anfrageId)
            // The reload runs inside the same task, so an error while reloading is handled like a
            // failed action.
            neuLaden()
        }
    }

    /** Löscht die offene Datei. */
    fun anhangLoeschen() {
        val anhang = _zustand.value.anhang ?: return
        // The confirmation is hidden before the call starts.
        _zustand.update { it.copy(loeschenFragen = false) }
        handeln("Gelöscht") {
            sitzung.api.anhangLoeschen(nummer, anhang.id, anfrageId)
            neuLaden()
        }
    }

    /** Jede Änderung am Blatt ist ein neuer Vorgang – eine neue Anfragekennung. */
    private fun geaendert(aenderung: (TicketZustand) -> TicketZustand) {
        anfrageId = neueAnfrageId()
        _zustand.update { aenderung(it).copy(fehler = null) }
    }

    /**
     * The server returns the updated ticket, so no extra reload is needed.
     */
    fun uebernehmen() = handeln("Ticket übernommen") {
        val ticket = sitzung.api.ticketUebernehmen(nummer, anfrageId)
        _zustand.update { it.copy(ticket = ticket) }
    }

    fun mitarbeiten() = handeln("Sie arbeiten jetzt an diesem Ticket mit") {
        val ticket = sitzung.api.ticketMitarbeit(nummer, anfrageId)
        _zustand.update { it.copy(ticket = ticket) }
    }

    fun statusSpeichern() {
        // The form is read before the coroutine launches, so edits made during the send don't
        // change what is sent.
        val zustand = _zustand.value
        handeln(null) {
            val antwort = sitzung.api.ticketStatus(
                nummer,
                zustand.neuerStatus,
                zustand.notiz.trim(),
                anfrageId,
            )
            _zustand.update { it.copy(ticket = antwort.ticket) }
            // The message depends on the server's answer, which is why `handeln` gets no fixed
            // success text.
            meldungen.zeige(
                if (antwort.kundeBenachrichtigt) "Status geändert – der Kunde wurde benachrichtigt"
                else "Status geändert",
            )
        }
    }

    fun nachrichtSenden() {
        val zustand = _zustand.value
        // A blank text never reaches the server; the error appears on the open sheet.
        if (zustand.text.isBlank()) {
            _zustand.update { it.copy(fehler = "Bitte einen Text eingeben.") }
            return
        }
        handeln(null) {
            val antwort =
                sitzung.api.nachricht(nummer, zustand.text.trim(), zustand.anKunden, anfrageId)
            meldungen.zeige(versandText(antwort.anKunden, antwort.versand, "Notiz gespeichert"))
            neuLaden()
        }
    }

    fun fotosHochladen() {
        val zustand = _zustand.value
        // Without photos nothing happens.
        if (zustand.fotos.isEmpty()) return
        handeln(null) {
            // The visibility list runs parallel to `fotos`, with one flag per photo in the same
            // order.
            val antwort = sitzung.api.fotosHochladen(
                nummer,
                zustand.fotos,
                zustand.fotos.map { it in zustand.fuerKunden },
                zustand.text.trim(),
                zustand.anKunden,
                anfrageId,
            )
            // For example, one photo gives "Foto hochgeladen" and three give "3 Fotos
            // hochgeladen".
            val anzahl = if (zustand.fotos.size == 1) "Foto" else "${zustand.fotos.size} Fotos"
            meldungen.zeige(versandText(antwort.anKunden, antwort.versand, "$anzahl hochgeladen"))
            neuLaden()
        }
    }

    fun timerStarten() {
        val zustand = _zustand.value
        // Without a loaded ticket nothing starts.
        val ticket = zustand.ticket ?: return
        handeln(null) {
            // `aufVertrag` is passed only when the contract offers choices; otherwise null is
            // passed.
            val frei = ticket.vertrag.waehlbar.isNotEmpty()
            // A false result leads to the message that the timer runs without network and will be
            // entered later.
            val läuft = timerHalter.starten(
                Buchungsziel("ticket", ticket.kurz),
                zustand.einsatzart,
                anfrageId,
                if (frei) zustand.aufVertrag else null,
            )
            meldungen.zeige(
                if (läuft) "Timer läuft" else "Timer läuft – ohne Netz, wird nachgetragen",
            )
        }
    }

    /** Übersetzt den Versandstand der Antwort in einen Meldungstext. */
    private fun versandText(anKunden: Boolean, versand: String?, intern: String) = when {
        // Internal entries ignore `versand`; for a customer message, a null or unknown value, for
        // example, falls through to the failure text.
        !anKunden -> intern
        versand == "gesendet" -> "An den Kunden gesendet"
        versand == "keine_adresse" -> "Gespeichert – der Kunde hat keine E-Mail-Adresse"
        else -> "Gespeichert – der Versand an den Kunden ist fehlgeschlagen"
    }

    /**
     * Unlike `laden`, this leaves `ladend` and `hinweis` untouched and lets errors propagate to
     * the caller.
     */
    private suspend fun neuLaden() {
        val frisch = sitzung.api.ticket(nummer)
        vorrat.merke("ticket/$nummer", TicketVoll.serializer(), frisch)
        _zustand.update { it.copy(ticket = frisch) }
    }

    private fun handeln(erfolg: String?, aufgabe: suspend () -> Unit) {
        // While one action is sending, further calls are ignored.
        if (_zustand.value.sendet) return
        _zustand.update { it.copy(sendet = true, fehler = null) }
        viewModelScope.launch {
            try {
                aufgabe()
                // A success always starts a new request id, so the next action counts as a new
                // request.
                anfrageId = neueAnfrageId()
                erfolg?.let { meldungen.zeige(it) }
                _zustand.update {
                    it.copy(
                        blatt = null,
                        sendet = false,
                        text = "",
                        anKunden = false,
                        fotos = emptyList(),
                        fuerKunden = emptySet(),
                        anhang = null,
                        loeschenFragen = false,
                    )
                }
            } catch (e: ApiFehler) {
                // An invalid login drops the session and leaves `sendet` unchanged.
                if (e.anmeldungUngueltig) sitzung.vergessen() else {
                    // Lag ein Blatt offen, gehört der Fehler ans Blatt. Ohne
                    // Blatt geht der Hinweis als Meldung hinaus.
                    val blattOffen = _zustand.value.blatt != null
                    if (!blattOffen) {
                        // A null message is shown as an empty string.
                        meldungen.zeige(e.message ?: "")
                        _zustand.update { it.copy(sendet = false) }
                        // Ein anderes Mitglied hat das Ticket gerade selbst
                        // übernommen – das Ticket kommt neu vom Server.
                        if (e.code == "schon_zugewiesen") laden()
                    } else {
                        _zustand.update { it.copy(sendet = false, fehler = e.message) }
                    }
                }
            }
        }
    }
}

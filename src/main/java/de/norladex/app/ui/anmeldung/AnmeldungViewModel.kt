package de.norladex.app.ui.anmeldung

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Sitzung
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Führt die Anmeldung mit Passwort und, falls verlangt, mit Sicherheitscode.
 */
class AnmeldungViewModel(private val sitzung: Sitzung) : ViewModel() {

    private val _zustand = MutableStateFlow(AnmeldeZustand())
    val zustand: StateFlow<AnmeldeZustand> = _zustand.asStateFlow()

    val schonAngemeldet: StateFlow<Boolean> = sitzung.schonAngemeldet

    init {
        // Lädt den Gruß der Instanz; ein Fehler dabei bleibt ohne Folgen.
        viewModelScope.launch {
            try {
                val gruss = sitzung.api.gruss()
                _zustand.update { it.copy(gruss = gruss) }
            } catch (_: ApiFehler) {
            }
        }
    }

    val hinweis = sitzung.hinweis

    /** Die Adresse, unter der man ein Konto anlegt. */
    val registrierungsAdresse: String get() = sitzung.registrierungsAdresse

    /**
     * Any edit hides the previous message.
     */
    fun benutzername(wert: String) = _zustand.update { it.copy(benutzername = wert, meldung = null) }
    fun passwort(wert: String) = _zustand.update { it.copy(passwort = wert, meldung = null) }
    fun merken(wert: Boolean) = _zustand.update { it.copy(merken = wert) }
    /**
     * Only digits are kept, at most eight; "12 34-56" becomes "123456".
     */
    fun code(wert: String) =
        _zustand.update { it.copy(code = wert.filter(Char::isDigit).take(8), meldung = null) }

    /** Meldet mit Benutzername und Passwort an; verlangt der Server einen zweiten Faktor, wird nach dem Code gefragt. */
    fun anmelden() {
        // This snapshot is what gets sent, so edits made during the request do not change it.
        val aktuell = _zustand.value
        if (aktuell.laedt) return
        // A username of only spaces is rejected, but a password of spaces is accepted as entered.
        if (aktuell.benutzername.isBlank() || aktuell.passwort.isEmpty()) {
            _zustand.update { it.copy(meldung = "Bitte Benutzername und Passwort eingeben.") }
            return
        }
        ausfuehren {
            val antwort = sitzung.api.anmelden(
                benutzername = aktuell.benutzername.trim(),
                passwort = aktuell.passwort,
                geraet = sitzung.geraetename,
                merken = aktuell.merken,
                geraetKennung = sitzung.geraeteKennung
            )

            val frage = antwort.zweiFaktor
            if (frage != null) {
                // Das Passwort wird nicht länger gebraucht.
                _zustand.update {
                    it.copy(passwort = "", frage = antwort.zweiFaktor, code = "")
                }
            } else {
                sitzung.anmelden(antwort, aktuell.merken)
            }
        }
    }

    /** Sendet den Sicherheitscode zur offenen Zwei-Faktor-Frage. */
    fun codeSenden() {
        val aktuell = _zustand.value
        val frage = aktuell.frage ?: return
        if (aktuell.laedt) return
        // This requires at least six digits, while up to eight are accepted.
        if (aktuell.code.length < 6) {
            _zustand.update { it.copy(meldung = "Bitte den sechsstelligen Code eingeben.") }
            return
        }
        ausfuehren(
            beiFehler = { fehler ->
                // Eine ungültige Marke macht die Frage hinfällig.
                if (fehler.code == "marke_ungueltig") {
                    // Only frage and code are cleared, so the error message stays and the form
                    // returns to the password step.
                    _zustand.update { it.copy(frage = null, code = "") }
                }
            }
        ) {
            val antwort = sitzung.api.zweiFaktor(frage.marke, aktuell.code)
            sitzung.anmelden(antwort, aktuell.merken)
        }
    }

    /**
     * Password, question, code, message and loading state are reset; username, merken and gruss
     * are kept.
     */
    fun zurueck() = _zustand.update {
        AnmeldeZustand(benutzername = it.benutzername, merken = it.merken, gruss = it.gruss)
    }

    /**
     * Führt einen Sitzungsschritt mit Ladeanzeige aus. Bei einem [ApiFehler] wird dessen
     * Meldung gezeigt und danach [beiFehler] aufgerufen.
     */
    private fun ausfuehren(beiFehler: (ApiFehler) -> Unit = {}, aufgabe: suspend () -> Unit) {
        // Laden beginnt; die Meldung wird geleert, der Gruß bleibt.
        _zustand.update { it.copy(laedt = true, meldung = null) }
        // The launch starts only after laedt is set, so anmelden and codeSenden return early at
        // their laedt check while a step is still running.
        viewModelScope.launch {
            try {
                aufgabe()
                _zustand.update { it.copy(laedt = false) }
            } catch (fehler: ApiFehler) {
                // The message is set before beiFehler runs, so the handler's own update keeps it
                // visible.
                _zustand.update { it.copy(laedt = false, meldung = fehler.message) }
                beiFehler(fehler)
            }
        }
    }
}

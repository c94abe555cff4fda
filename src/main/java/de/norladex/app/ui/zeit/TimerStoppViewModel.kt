package de.norladex.app.ui.zeit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.Rueckfrage
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.minutenText
import de.norladex.app.daten.neueAnfrageId

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Logik des Stoppen-Bogens: den laufenden Eintrag buchen, pausieren oder
 * verwerfen – jeweils mit Online-Rückfrage.
 */
class TimerStoppViewModel(
  private val sitzung: Sitzung,
  private val timerHalter: TimerHalter,
  private val meldungen: Meldungen,
) : ViewModel() {

  /**
   * Prefills the sheet with the running timer's description, or empty when no timer is running.
   */
  private val _zustand = MutableStateFlow(
    TimerStoppZustand(beschreibung = timerHalter.timer.value?.stand?.beschreibung.orEmpty()),
  )
  val zustand: StateFlow<TimerStoppZustand> = _zustand.asStateFlow()

  /** Schlüssel des laufenden Stopp-Versuchs – bei Neuversuchen gleich. */
  private var anfrageId = neueAnfrageId()

  fun beschreibung(wert: String) = _zustand.update { it.copy(beschreibung = wert, fehler = null) }

  /** Stoppen und buchen. */
  fun stoppen(vertragswechsel: String = "") {
    // Blank or whitespace-only input is rejected before any request; the text is trimmed when
    // sent.
    if (_zustand.value.beschreibung.isBlank()) {
      _zustand.update { it.copy(fehler = "Bitte kurz eintragen, was gemacht wurde.") }
      return
    }
    stoppenSenden(vertragswechsel)
  }

  private fun stoppenSenden(vertragswechsel: String) {
    senden {
      // If this throws, anfrageId is kept, so a retry of the same stop sends the same key.
      val zeit = timerHalter.stoppen(
        beschreibung = _zustand.value.beschreibung.trim(),
        vertragswechsel = vertragswechsel,
        anfrageId = anfrageId,
      )
      // A null result means the stop was stored offline, not yet booked.
      meldungen.zeige(
        if (zeit != null) "${minutenText(zeit.minuten)} gebucht"
        else "Ohne Netz gestoppt – wird gebucht, sobald wieder Netz da ist",
      )
      // Erfolgreicher Stopp: neue Anfrage-Id.
      anfrageId = neueAnfrageId()
    }
  }

  /** Pause oder Fortsetzen, je nach Stand des Timers. */
  fun pause() = senden(schliessen = false) {
    val stand = timerHalter.timer.value?.stand
    // With no timer state, this calls pause(), not fortsetzen().
    if (stand != null && stand.pausiert) timerHalter.fortsetzen() else timerHalter.pause()
  }

  /** Zeigt oder schließt die Frage, ob der Eintrag wirklich verworfen werden soll. */
  fun verwerfenFragen(zeigen: Boolean) = _zustand.update {
    it.copy(verwerfenFragen = zeigen)
  }

  fun verwerfen() = senden {
    timerHalter.abbrechen()
    meldungen.zeige("Timer verworfen – nichts gebucht")
  }

  fun rueckfrageSchliessen() = _zustand.update { it.copy(rueckfrage = null) }

  /**
   * pause() passes schliessen = false so the sheet stays open afterwards.
   */
  private fun senden(schliessen: Boolean = true, aufgabe: suspend () -> Unit) {
    // Läuft schon eine Anfrage, wird nichts doppelt gesendet.
    if (_zustand.value.sendet) return
    _zustand.update {
      // Clears the previous error and question and hides the discard prompt for the new attempt.
      it.copy(sendet = true, fehler = null, rueckfrage = null, verwerfenFragen = false)
    }
    viewModelScope.launch {
      try {
        aufgabe()
        _zustand.update { it.copy(sendet = false, fertig = schliessen) }
      } catch (fehler: ApiFehler) {
        when {
          // Anmeldung ungültig: abmelden.
          fehler.anmeldungUngueltig -> sitzung.vergessen()
          // Rückfrage: im Bogen ansehen und beantworten.
          fehler.istRueckfrage -> _zustand.update {
            it.copy(
              sendet = false,
              rueckfrage = fehler.rueckfrage ?: Rueckfrage(),
              rueckfrageText = fehler.message.orEmpty(),
            )
          }
          // Serverseitig läuft kein Timer mehr: lokal verwerfen und als
          // gestoppt behandeln.
          fehler.code == "kein_timer" -> {
            timerHalter.uebernehmen(null)
            meldungen.zeige("Der Timer wurde bereits gestoppt")
            _zustand.update { it.copy(sendet = false, fertig = true) }
          }
          else -> _zustand.update { it.copy(sendet = false, fehler = fehler.message) }
        }
      }
    }
  }
}

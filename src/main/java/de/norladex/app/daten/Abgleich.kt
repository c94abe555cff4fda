package de.norladex.app.daten

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive

/** Schiebt die Vorgänge in der richtigen Reihenfolge an den Server, wenn das Netz da ist. */
class Abgleich(
    private val sitzung: Sitzung,
    private val schlange: Warteschlange,
    private val timerHalter: TimerHalter,
    private val uhr: Uhr,
    private val vorrat: Vorrat,
    private val meldungen: Meldungen,
) {
    /**
     * Because of SupervisorJob, a failing run does not cancel the other launched runs.
     */
    private val bereich = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private val sperre = Mutex()

    private val _entscheidung = MutableStateFlow<Entscheidung?>(null)
    val entscheidung: StateFlow<Entscheidung?> = _entscheidung.asStateFlow()

    /** Id des Vorgangs, dessen Rückfrage der Nutzer auf später verschoben hat. */
    private var zurueckgestellt: String? = null
    private var vorladen: Job? = null

    init {
        schlange.beiNeuem = { anstossen() }
        // Vor dem Abmelden wird die Schlange noch abgearbeitet.
        sitzung.vorAbmelden = { abgleichen() }
    }

    /** Von aussen aufrufbar, ohne zwingend eine Coroutine in der Hand zu haben. */
    fun anstossen(vonHand: Boolean = false) {
        bereich.launch { abgleichen(vonHand) }
    }

    suspend fun abgleichen(vonHand: Boolean = false) {
        if (!sitzung.hatSchluessel || schlange.auftraege.value.isEmpty()) return
        // The key is checked again under the lock, because an earlier run may have ended the
        // session while this one was waiting.
        sperre.withLock {
            if (!sitzung.hatSchluessel) return
            var nachgetragen = 0
            var timerBetroffen = false
            while (true) {
                // Every branch that does not break removes the head of the queue; otherwise this
                // loop would send the same entry forever.
                val auftrag = schlange.auftraege.value.firstOrNull() ?: break
                // Eine zurückgestellte Rückfrage wiederholt sich nur auf ausdrücklichen Wunsch.
                if (auftrag.id == zurueckgestellt && !vonHand) break
                try {
                    senden(auftrag)
                    // The entry is removed only after a successful send, so a failed entry stays
                    // at the head and is retried on the next run.
                    schlange.entfernen(auftrag.id)
                    nachgetragen++
                    timerBetroffen = timerBetroffen || auftrag.amTimer
                } catch (fehler: ApiFehler) {
                    when {
                        // Kein Netz, Serverfehler oder Anfrage läuft noch: später weiter.
                        fehler.keineVerbindung || fehler.status >= 500 || fehler.code == "anfrage_laeuft" -> break
                        // Anmeldung weg: Sitzung räumt auf, der Rest bleibt stehen.
                        fehler.anmeldungUngueltig -> { sitzung.vergessen(); break }
                        // Rückfrage: erst antworten, dann weiter.
                        fehler.istRueckfrage -> {
                            _entscheidung.value = Entscheidung(auftrag, fehler.rueckfrage ?: Rueckfrage(), fehler.message ?: "")
                            break
                        }
                        // An unreadable response drops the entry without counting it and without a
                        // hint.
                        fehler.code == "antwort_unlesbar" -> schlange.entfernen(auftrag.id)
                        // „kein_timer“ beim Abbrechen: Ziel schon erreicht.
                        auftrag.art == "abbrechen" && fehler.code == "kein_timer" -> schlange.entfernen(auftrag.id)
                        else -> {
                            ablehnen(auftrag, fehler)
                            timerBetroffen = timerBetroffen || auftrag.amTimer
                        }
                    }
                }
            }
            if (nachgetragen > 0) {
                meldungen.zeige(if (nachgetragen == 1) "Nachgetragen: 1 Vorgang" else "Nachgetragen: $nachgetragen Vorgänge")
            }
            // Steht kein Timer-Vorgang mehr in der Schlange, sagt der Server, wie der Timer wirklich steht.
            if (timerBetroffen && !schlange.hatTimer) {
                try {
                    timerHalter.uebernehmen(sitzung.api.timer())
                } catch (fehler: ApiFehler) { }
            }
        }
    }

    /** Spielt einen Vorgang als Request ab. Beim Start kommt der Timerstand des Servers mit. */
    private suspend fun senden(auftrag: Auftrag) {
        val api = sitzung.api
        // Der Server erfährt, wie lange der Vorgang zurückliegt.
        val zusatz = buildMap {
            // This is the age of the entry, counted from the moment it was queued.
            put("vor_sekunden", JsonPrimitive(uhr.seit(auftrag.marke)))
            auftrag.timerStart?.let { put("timer_start", JsonPrimitive(it)) }
        }
        // On duplicate keys, the values from zusatz replace those in daten.
        val rumpf = JsonObject(auftrag.daten + zusatz)
        when (auftrag.art) {
            "start" -> api.timerNachtragen("timer/start/", rumpf, auftrag.id)?.let { stand ->
                // Ab hier kennt der Server den Timer der Kette.
                schlange.timerStartSetzen(auftrag.kette, stand.start)
                timerHalter.serverKennt(auftrag.kette, stand.start)
            }
            "pause" -> api.timerNachtragen("timer/pause/", rumpf, auftrag.id)
            "fortsetzen" -> api.timerNachtragen("timer/fortsetzen/", rumpf, auftrag.id)
            "stopp" -> api.timerStoppNachtragen(rumpf, auftrag.id)
            "abbrechen" -> api.timerNachtragen("timer/abbrechen/", rumpf, auftrag.id)
            "zeit" -> api.zeitNachtragen(rumpf, auftrag.id)
        }
    }

    /**
     * Der Server weist einen Vorgang zurück. Bei einem Timer-Vorgang fliegt die ganze Kette aus
     * Schlange und Timer. Ziel, Dauer und Beschreibung landen im Hinweis – die Zeit lässt sich
     * von Hand nachtragen.
     */
    private fun ablehnen(auftrag: Auftrag, fehler: ApiFehler) {
        val kette = if (auftrag.amTimer && auftrag.kette.isNotEmpty()) schlange.ketteEntfernen(auftrag.kette) else {
            schlange.entfernen(auftrag.id)
            listOf(auftrag)
        }
        if (auftrag.amTimer) timerHalter.verwerfen(auftrag.kette)
        val grund = if (fehler.code == "kein_timer") "Der Timer wurde inzwischen an anderer Stelle beendet." else fehler.message ?: ""
        val ziel = auftrag.titel.ifBlank { "ohne Ziel" }
        // The duration is only reported if the chain contains a stopp or zeit entry. Otherwise
        // only the timer is mentioned.
        val teil = kette.firstOrNull { it.art == "stopp" || it.art == "zeit" }
            ?: run {
                schlange.hinweis("Nicht übernommen: Timer auf $ziel. $grund")
                return
            }
        // Seconds are rounded up to whole minutes: 61 s gives 2, 60 s gives 1.
        val dauer = minutenText(((teil.sekunden + 59) / 60).toInt())
        val beschreibung = teil.daten["beschreibung"]?.jsonPrimitive?.contentOrNull.orEmpty()
        schlange.hinweis(buildString {
            append("Nicht gebucht: $ziel, $dauer")
            if (beschreibung.isNotBlank()) append(" („$beschreibung“)")
            append(". $grund Bitte die Zeit von Hand nachtragen.")
        })
    }

    fun entscheiden(antwort: String) {
        val entscheidung = _entscheidung.value ?: return
        // Die Antwort geht mit dem ursprünglichen Vorgang an den Server.
        schlange.aendern(entscheidung.auftrag.id) { it.copy(daten = JsonObject(it.daten + ("vertragswechsel" to JsonPrimitive(antwort)))) }
        _entscheidung.value = null
        zurueckgestellt = null
        anstossen()
    }

    /** „Später entscheiden“: bleibt bis zum manuellen Abgleichen stehen. */
    fun spaeterEntscheiden() {
        // If no decision is open, this resets zurueckgestellt to null.
        zurueckgestellt = _entscheidung.value?.auftrag?.id
        _entscheidung.value = null
    }

    /**
     * Bucht eine Zeit – online direkt, ohne Netz in die Schlange. Ohne Netz kommt null zurück.
     */
    suspend fun zeitBuchen(
        ziel: Buchungsziel,
        minuten: Int,
        beschreibung: String,
        einsatzart: String,
        vertragswechsel: String,
        anfrageId: String,
    ): Zeit? {
        try {
            return sitzung.api.zeitBuchen(ziel, minuten, beschreibung, einsatzart, vertragswechsel, anfrageId)
        } catch (fehler: ApiFehler) {
            // Alles außer fehlendem Netz geht an den Aufrufer.
            if (!fehler.keineVerbindung) throw fehler
        }
        // The same anfrageId becomes the queue id and is sent along when the entry is replayed.
        schlange.anhaengen(
            Auftrag(
                id = anfrageId,
                art = "zeit",
                marke = uhr.jetzt(),
                daten = sitzung.api.zeitRumpf(ziel, minuten, beschreibung, einsatzart, vertragswechsel),
                titel = ziel.unterzeile.ifBlank { ziel.titel },
                sekunden = minuten * 60L,
            ),
        )
        return null
    }

    /**
     * Lädt bis zu [MAX_VORLADEN] Tickets im Hintergrund in den Vorrat: dann öffnen sie auch ohne Netz.
     * Noch frisch gemerkte Tickets werden übersprungen.
     */
    fun ticketsVorladen(nummern: List<String>) {
        // While a prefetch is running, another call is dropped rather than queued.
        if (vorladen?.isActive == true) return
        vorladen = bereich.launch {
            for (nummer in nummern.take(MAX_VORLADEN)) {
                val schluessel = "ticket/$nummer"
                val gemerkt = vorrat.lies(schluessel, TicketVoll.serializer())
                if (gemerkt != null && gemerkt.alterSekunden < VORLADEN_NACH_SEKUNDEN) continue
                try {
                    vorrat.merke(schluessel, TicketVoll.serializer(), sitzung.api.ticket(nummer))
                } catch (fehler: ApiFehler) {
                    // No network or an invalid login ends the whole prefetch. Other errors skip
                    // only this ticket.
                    if (fehler.keineVerbindung || fehler.anmeldungUngueltig) return@launch
                }
            }
        }
    }

    private companion object {
        /** Höchstzahl der Tickets, die auf einmal vorgeladen werden. */
        const val MAX_VORLADEN = 20

        /** Zwei Stunden: ältere gemerkte Tickets werden neu geladen. */
        const val VORLADEN_NACH_SEKUNDEN = 2 * 3_600L
    }
}

package de.norladex.app.daten

import de.norladex.app.Plattform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Hält und bedient den laufenden Timer — mit Server oder rein lokal. */
class TimerHalter(
    private val sitzung: Sitzung,
    private val schlange: Warteschlange,
    private val uhr: Uhr,
    plattform: Plattform,
) {
    private val speicher = plattform.speicher
    private val format = Json { ignoreUnknownKeys = true }

    /**
     * speicher and format are declared above this line because gemerkt() runs during construction
     * and would find them uninitialized otherwise.
     */
    private val _timer = MutableStateFlow(gemerkt())

    val timer = _timer.asStateFlow()

    init {
        // Bei Anmeldung bleibt der Anker nur, solange noch Timer-Aufträge in der
        // Warteschlange liegen; bei Abmeldung wird er verworfen.
        sitzung.beiAnmeldung += {
            if (!schlange.hatTimer) setzen(null)
        }
        sitzung.beiAbmeldung += { setzen(null) }
    }

    /** Timer aus Server-Antwort übernehmen. Null heißt: es läuft keiner. Solange die
     *  Warteschlange noch Timer-Aufträge hat, bleibt der lokale Anker. */
    fun uebernehmen(stand: TimerStand?) {
        // While timer jobs are still queued, a server snapshot would predate them and overwrite
        // the local anchor, so it is ignored until the queue has sent them.
        if (schlange.hatTimer) return
        // The server's start value doubles as the chain key, so later queued jobs for this timer
        // belong to the same chain.
        setzen(stand?.let { TimerAnker(it, uhr.jetzt(), it.start) })
    }

    /**
     * Gibt zurück, ob der Start online angelegt wurde. `false` heißt: es läuft jetzt
     * nur ein Anker, angelegt wird er beim Ankommen über `anfrageId`.
     */
    suspend fun starten(
        ziel: Buchungsziel,
        einsatzart: String,
        anfrageId: String,
        aufVertrag: Boolean? = null,
        leistungId: Int? = null,
    ): Boolean {
        // The online call is skipped whenever timer jobs are queued, so the server never receives
        // this action ahead of older queued ones.
        if (!schlange.hatTimer) {
            try {
                val stand = sitzung.api.timerStart(ziel, einsatzart, anfrageId, aufVertrag, leistungId)
                uebernehmen(stand)
                return true
            } catch (fehler: ApiFehler) {
                // Only a lost connection falls through to the local path; every other server error
                // reaches the caller.
                if (!fehler.keineVerbindung) throw fehler
            }
        }
        // Offline oder noch unterwegs: lokal starten.
        if (_timer.value != null) throw ApiFehler("timer_laeuft", "Es läuft bereits eine Zeiterfassung", 409)

        // Ohne Netz nur auf offene Tickets, an denen gearbeitet wird.
        ziel.ticket?.let {
            if (it.gesperrt) throw ApiFehler("ticket_gesperrt", "Dieses Ticket ist abgeschlossen und gesperrt.", 403)
            if (!it.darfZeitErfassen) throw ApiFehler(
                "nicht_am_ticket",
                "Ohne Netz lässt sich der Timer nur auf Tickets starten, an denen Sie bereits arbeiten.",
                403,
            )
        }
        val jetzt = uhr.jetzt()
        // The "lokal-" start marks a timer the server has not seen yet; serverKennt later replaces
        // it with the server's value.
        val anker = TimerStand(
            start = "lokal-$anfrageId", ticket = ziel.ticket, projekt = ziel.projekt, einsatzart = einsatzart,
        )
        // The anchor's chain and the queued start job both use anfrageId, so later pause, stop or
        // cancel jobs join this chain and can be removed with it.
        setzen(TimerAnker(anker, jetzt, anfrageId, false))
        schlange.anhaengen(
            Auftrag(
                id = anfrageId, art = "start", marke = jetzt, kette = anfrageId,
                daten = sitzung.api.timerStartRumpf(ziel, einsatzart, aufVertrag, leistungId),
                titel = anker.ziel,
            ),
        )
        return false
    }

    suspend fun pause() {
        val aktuell = _timer.value ?: return
        if (aktuell.stand.pausiert) return
        if (!schlange.hatTimer) {
            try {
                val stand = sitzung.api.timerPause()
                uebernehmen(stand)
                return
            } catch (fehler: ApiFehler) {
                if (!fehler.keineVerbindung) throw fehler
            }
        }
        // Queue first: vormerken reads the pre-pause state, so the job carries the seconds counted
        // up to now.
        val jetzt = uhr.jetzt()
        vormerken(aktuell, "pause", jetzt)
        // Pausiert ab jetzt: vorhin gewesene Sekunden werden eingefroren.
        setzen(
            aktuell.anker.copy(
                aktuell.stand.copy(pausiert = true, sekunden = aktuell.sekunden()),
                jetzt,
                aktuell.anker.kette,
                false,
            )
        )
    }

    suspend fun fortsetzen() {
        val aktuell = _timer.value ?: return
        if (!aktuell.stand.pausiert) return
        if (!schlange.hatTimer) {
            try {
                val stand = sitzung.api.timerFortsetzen()
                uebernehmen(stand)
                return
            } catch (fehler: ApiFehler) {
                if (!fehler.keineVerbindung) throw fehler
            }
        }
        val jetzt = uhr.jetzt()
        vormerken(aktuell, "fortsetzen", jetzt)
        // Nicht backdaten: ab jetzt zählt die Zeit wieder.
        setzen(
            aktuell.anker.copy(
                aktuell.stand.copy(pausiert = false),
                jetzt,
                aktuell.anker.kette,
                false,
            )
        )
    }

    /**
     * Gibt die Zeit zurück, wenn der Stopp online lief. `null` heißt: der Stopp
     * wurde in der Warteschlange vorgemerkt.
     */
    suspend fun stoppen(beschreibung: String, vertragswechsel: String, anfrageId: String): Zeit? {
        if (!schlange.hatTimer) {
            try {
                val zeit = sitzung.api.timerStopp(beschreibung, vertragswechsel, anfrageId)
                setzen(null)
                return zeit
            } catch (fehler: ApiFehler) {
                if (!fehler.keineVerbindung) throw fehler
            }
        }
        // Checked only after the online attempt, so an offline stop with no anchor fails with 404
        // instead of queueing an empty job.
        val aktuell = _timer.value ?: throw ApiFehler("kein_timer", "Keine aktive Zeiterfassung gefunden", 404)
        val jetzt = uhr.jetzt()
        // The stop job reuses anfrageId as its id instead of a fresh one.
        vormerken(
            aktuell, "stopp", jetzt, id = anfrageId,
            daten = buildJsonObject {
                put("beschreibung", beschreibung)
                put("vertragswechsel", vertragswechsel)
            },
        )
        setzen(null)
        return null
    }

    suspend fun abbrechen() {
        if (!schlange.hatTimer) {
            try {
                sitzung.api.timerAbbrechen()
                setzen(null)
                return
            } catch (fehler: ApiFehler) {
                if (!fehler.keineVerbindung) throw fehler
            }
        }
        // No anchor while offline means there is nothing to cancel, and no job is queued.
        val aktuell = _timer.value ?: return
        // Liegt der Start noch in der Warteschlange, genügt es, die Kette zu entfernen.
        val nochNie = schlange.auftraege.value.find { it.kette == aktuell.anker.kette && it.art == "start" }
        // The server never saw this start, so dropping the whole chain removes start, pause and so
        // on together, and no cancel job is needed.
        if (nochNie != null) {
            schlange.ketteEntfernen(aktuell.anker.kette)
            setzen(null)
            return
        }
        vormerken(aktuell, "abbrechen", uhr.jetzt())
        setzen(null)
    }

    /** Der Server kennt die Kette jetzt: der Anker übernimmt dessen Timer-Start. */
    fun serverKennt(kette: String, timerStart: String) {
        val aktuell = _timer.value ?: return
        val anker = aktuell.anker
        if (anker.kette != kette) return
        // Only the start value changes; the seconds, pause state and chain stay as they are.
        setzen(anker.copy(stand = anker.stand.copy(start = timerStart)))
    }

    /** Die Kette wurde verworfen: der Anker geht mit. */
    fun verwerfen(kette: String) {
        if (_timer.value?.anker?.kette == kette) setzen(null)
    }

    private fun vormerken(
        laufend: LaufenderTimer,
        art: String,
        gemacht: Zeitmarke,
        id: String = neueAnfrageId(),
        daten: JsonObject = JsonObject(emptyMap()),
    ) {
        schlange.anhaengen(
            Auftrag(
                id = id, art = art, marke = gemacht, kette = laufend.anker.kette,
                timerStart = laufend.anker.timerStart,
                daten = daten, titel = laufend.stand.ziel, sekunden = laufend.sekunden(),
            ),
        )
    }

    private fun setzen(anker: TimerAnker?) {
        // Nichts zu tun, wenn ohnehin kein Timer läuft.
        if (anker == null && _timer.value == null) return
        _timer.value = anker?.let { LaufenderTimer(it, uhr) }
        // Anker ablegen, damit er beim nächsten Start wieder geladen wird.
        speicher.schreibe(ANKER, anker?.let { format.encodeToString(TimerAnker.serializer(), it) })
    }

    /**
     * Unreadable or incompatible stored data starts with no timer instead of failing construction.
     */
    private fun gemerkt(): LaufenderTimer? = try {
        speicher.lies(ANKER)?.let { format.decodeFromString(TimerAnker.serializer(), it) }?.let { LaufenderTimer(it, uhr) }
    } catch (_: Exception) {
        null
    }

    private companion object { const val ANKER = "timer_anker" }
}

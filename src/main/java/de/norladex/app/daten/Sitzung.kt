package de.norladex.app.daten

import de.norladex.app.Plattform
import io.ktor.client.engine.HttpClientEngine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

/**
 * Hält die Sitzung: Anmelden, „Angemeldet bleiben",
 * Einrichten der Pushbenachrichtigungen und das Abfragen neuer
 * Ereignisse.
 */
class Sitzung(
    private val plattform: Plattform,
    private val vorrat: Vorrat,
    private val schlange: Warteschlange,
    /** Optional: eigene Engine für die Api. */
    netz: HttpClientEngine? = null,
) {
    private val speicher = plattform.speicher
    private val format = Json { ignoreUnknownKeys = true }

    private var schluessel: String? = speicher.lies(SCHLUESSEL)
    private var pushToken: String? = null

    /** Ein Schlüssel liegt vor, aber das Gerät wurde seit dem Speichern neu gestartet. */
    private var nachNeustart: Boolean =
        schluessel != null && speicher.lies(NEUSTART) != plattform.neustartKennung()

    private val _hinweis = MutableStateFlow<String?>(null)
    val hinweis: StateFlow<String?> = _hinweis.asStateFlow()

    /** Wird vor dem Abmelden aufgerufen. */
    var vorAbmelden: (suspend () -> Unit)? = null

    val registrierungsAdresse: String
        get() = plattform.basisUrl.trimEnd('/') + "/register/"

    /**
     * The key is read on every request, so calls made after vergessen go out without one.
     */
    val api: Api = Api(plattform.basisUrl, netz) { schluessel }

    /**
     * Because of the SupervisorJob, one failing job does not cancel the others.
     */
    private val nebenher = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Wurde auf diesem Gerät schon einmal angemeldet? Gilt auch, wenn
     * noch ein Schlüssel oder ein gemerkter Benutzer gespeichert ist.
     */
    private val _schonAngemeldet = MutableStateFlow(
        speicher.lies(SCHON_ANGEMELDET) != null
            || schluessel != null
            || speicher.lies(BENUTZER) != null
    )
    val schonAngemeldet: StateFlow<Boolean> = _schonAngemeldet.asStateFlow()

    init {
        // Writes the flag so that it survives vergessen, which clears the key and the user.
        if (_schonAngemeldet.value) speicher.schreibe(SCHON_ANGEMELDET, "1")
    }

    private val _stand = MutableStateFlow<Anmeldung>(Anmeldung.Unbekannt)
    val stand: StateFlow<Anmeldung> = _stand.asStateFlow()

    val hatSchluessel: Boolean get() = schluessel != null
    /** Nur mit Schlüssel und nicht nach einem Neustart. */
    val kannAbrufen: Boolean get() = schluessel != null && !nachNeustart

    val geraetename: String get() = plattform.geraetename
    val geraeteKennung: String get() = plattform.geraeteKennung

    /** Ruft vorAbmelden auf; Api-Fehler werden ignoriert. */
    private suspend fun nachtragen() {
        // Only ApiFehler is swallowed. Any other exception aborts the caller before it logs out.
        try { vorAbmelden?.invoke() } catch (_: ApiFehler) {}
    }

    /** Beim Start: ist die Sitzung noch in Ordnung? */
    suspend fun pruefen() {
        // Nach einem Neustart muss neu angemeldet werden.
        if (nachNeustart) {
            // Runs before api.abmelden and vergessen, while the key is still set.
            nachtragen()
            try { api.abmelden() } catch (_: ApiFehler) {}
            vergessen()
            _hinweis.value = "Das Handy wurde neu gestartet. Bitte melden Sie sich erneut an."
            return
        }
        if (schluessel == null) {
            _stand.value = Anmeldung.Abgemeldet
            return
        }
        try {
            uebernehmen(api.ich())
        } catch (fehler: ApiFehler) {
            // Order matters: a missing connection is checked before the error code.
            when {
                // Kein Netz — mit gemerktem Benutzer trotzdem los.
                fehler.keineVerbindung -> {
                    val gemerkt = gemerkterBenutzer()
                    if (gemerkt != null) ohneNetzWeiter(gemerkt) else _stand.value = Anmeldung.Abgemeldet
                }
                // Anderer Fehler — mit gemerktem Benutzer weiter, sonst vergessen.
                !fehler.anmeldungUngueltig && fehler.code != "kein_profil" -> {
                    val gemerkt = gemerkterBenutzer()
                    if (gemerkt != null) ohneNetzWeiter(gemerkt) else vergessen()
                }
                // Anmeldung ungültig oder kein Profil.
                else -> vergessen()
            }
        }
    }

    /** Nach erfolgreicher Anmeldmaske. */
    fun anmelden(antwort: AnmeldeAntwort, merken: Boolean) {
        // If the answer has no key, nothing changes.
        val frisch = antwort.schluessel ?: return
        schluessel = frisch
        this.merken = merken
        _hinweis.value = null
        if (!_schonAngemeldet.value) {
            speicher.schreibe(SCHON_ANGEMELDET, "1")
            _schonAngemeldet.value = true
        }
        // Without merken, the key is held only in this object, and a new Sitzung starts without
        // it.
        if (merken) {
            speicher.schreibe(SCHLUESSEL, frisch)
            // At startup this is compared with the current value to detect a reboot.
            speicher.schreibe(NEUSTART, plattform.neustartKennung())
        }
        uebernehmen(antwort.benutzer ?: Benutzer())
    }

    suspend fun abmelden() {
        nachtragen()
        try { api.abmelden() } catch (_: ApiFehler) {}
        vergessen()
    }

    /** Das Pushtoken ist da — es sofort melden, wenn ein Schlüssel vorliegt. */
    suspend fun pushTokenMelden(token: String) {
        pushToken = token
        // The token stays in memory and is sent by pushEinrichten after the next login.
        if (schluessel == null) return
        try { api.pushToken(token, plattform.pushDienst) } catch (_: ApiFehler) {}
    }

    /** Neue Ereignisse seit dem gespeicherten Stand. */
    suspend fun neueEreignisse(): List<Ereignis> {
        if (schluessel == null || nachNeustart) return emptyList()
        val stand = speicher.lies(PUSH_STAND)
        return try {
            val liste = api.ereignisse(stand)
            speicher.schreibe(PUSH_STAND, liste.stand)
            // The first fetch has no stored mark and only sets the baseline, so older events are
            // never reported. After that, only events strictly later than the mark pass.
            if (stand == null) emptyList() else liste.ereignisse.filter { it.zeit > stand }
        } catch (fehler: ApiFehler) {
            // Only an invalid login ends the session. Other errors keep it.
            if (fehler.anmeldungUngueltig) vergessen()
            emptyList()
        }
    }

    private fun pushEinrichten() {
        nebenher.launch {
            try {
                if (speicher.lies(PUSH_STAND) == null) {
                    speicher.schreibe(PUSH_STAND, api.ereignisse().stand)
                }
                pushToken?.let { api.pushToken(it, plattform.pushDienst) }
            } catch (_: ApiFehler) {}
        }
        // Requested at once, without waiting for the launched job.
        plattform.pushAnfordern()
    }

    /**
     * Declared after init but read only later; true only when a key was loaded from storage, so a
     * restored session keeps saving the user and opens a lasting store.
     */
    private var merken = schluessel != null

    fun vergessen() {
        schluessel = null
        nachNeustart = false
        speicher.schreibe(SCHLUESSEL, null)
        speicher.schreibe(NEUSTART, null)
        speicher.schreibe(BENUTZER, null)
        speicher.schreibe(PUSH_STAND, null)
        vorrat.leeren()
        beiAbmeldung.forEach { it() }
        _stand.value = Anmeldung.Abgemeldet
    }

    /** Wird beim ersten Übernehmen eines Benutzers aufgerufen. */
    val beiAnmeldung: MutableList<() -> Unit> = mutableListOf()
    /** Wird beim Vergessen der Sitzung aufgerufen. */
    val beiAbmeldung: MutableList<() -> Unit> = mutableListOf()

    private fun uebernehmen(benutzer: Benutzer) {
        if (merken) speicher.schreibe(BENUTZER, format.encodeToString(Benutzer.serializer(), benutzer))
        // True on a refresh through ich(). In that case the stores, hooks and push are not set up
        // again.
        val warSchonAngemeldet = _stand.value is Anmeldung.Angemeldet
        // Erst hier ist bekannt, wessen Daten das sind — die Ablagen
        // werden erst dann geöffnet.
        if (!warSchonAngemeldet) {
            ablagenOeffnen(benutzer)
            // Nur beim ersten Übernehmen, nicht bei späteren Aktualisierungen.
            beiAnmeldung.forEach { it() }
        }
        _stand.value = Anmeldung.Angemeldet(benutzer)
        // Der Push wird nur beim ersten Mal eingerichtet.
        if (!warSchonAngemeldet) pushEinrichten()
    }

    /**
     * Unlike uebernehmen, this runs no hooks and does not set up push.
     */
    private fun ohneNetzWeiter(benutzer: Benutzer) {
        ablagenOeffnen(benutzer)
        _stand.value = Anmeldung.Angemeldet(benutzer)
    }

    /** Die Ablagen auf das Unternehmen und den Nutzer stellen. */
    private fun ablagenOeffnen(benutzer: Benutzer) {
        // Company and user name together, so "A|max" and "B|max" get separate stores.
        val kennung = "${benutzer.unternehmen}|${benutzer.benutzername}"
        schlange.fuerBenutzer(kennung)
        vorrat.oeffnen(kennung, dauerhaft = merken)
    }

    private fun gemerkterBenutzer(): Benutzer? {
        return try {
            val roh = speicher.lies(BENUTZER) ?: return null
            // Unreadable stored data counts as no remembered user.
            format.decodeFromString(Benutzer.serializer(), roh)
        } catch (_: Exception) { null }
    }

    private companion object {
        const val SCHLUESSEL = "schluessel"
        const val BENUTZER = "benutzer"
        const val NEUSTART = "neustart"
        const val PUSH_STAND = "push_stand"
        const val SCHON_ANGEMELDET = "schon_angemeldet"
    }
}

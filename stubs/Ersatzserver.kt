// Ersatz für den TimeFlow24-Server: ein kleiner, echter Server für Tests und den Start auf diesem
// Rechner. Er bedient jeden Weg, den die App unter <basis>/api/mobil/v1/ ruft, dazu
// <basis>/app/android/version.json, und hält seinen Stand im Speicher, ausgehend von stubs/daten.json.
// Er lauscht nur auf der Loopback-Adresse.
package de.norladex.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerialName
import kotlinx.serialization.Transient
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.IsoFields
import java.util.concurrent.Executors

@Serializable class Nutzer(
    val benutzername: String, val passwort: String, val name: String = "", val unternehmen: String = "",
    @SerialName("ist_admin") val istAdmin: Boolean = false,
    /** "email" verlangt einen zweiten Schritt mit Code; leer heißt ohne. */
    @SerialName("zwei_faktor") val zweiFaktor: String = "", val email: String = "",
)

@Serializable class SKunde(
    val id: Int, val name: String, val person: String = "", val telefon: String = "", val email: String = "",
    val adresse: String = "", val aktiv: Boolean = true, val pruefung: Boolean = false,
)

@Serializable class SProjekt(val id: Int, val name: String, @SerialName("kunde_id") val kundeId: Int = 0)
@Serializable class SAuswahl(val wert: String, val text: String)
@Serializable class SLeistung(val id: Int, val bezeichnung: String, val vertrag: String = "")
@Serializable class SVertrag(var leistung: SLeistung? = null, var nachfolger: SLeistung? = null)
@Serializable class SKontakt(val name: String = "", val email: String = "", val telefon: String = "", val arbeitsplatz: String = "")

@Serializable class SAnhang(
    val id: Int, val name: String, var sichtbarkeit: String = "intern", val von: String = "", val hinweis: String = "",
    @SerialName("ist_bild") val istBild: Boolean = false,
    @SerialName("darf_loeschen") val darfLoeschen: Boolean = false,
    @SerialName("darf_aendern") val darfAendern: Boolean = false,
) { @Transient var bytes: ByteArray = ByteArray(0) }

@Serializable class SNachricht(
    val id: Int, val typ: String, val absender: String, val inhalt: String, val titel: String = "", val zeit: String = "",
    @SerialName("anhang_ids") val anhangIds: List<Int> = emptyList(),
)

@Serializable class STicket(
    val nummer: String, val titel: String, var status: String = "offen", val prioritaet: String = "mittel",
    @SerialName("kunde_id") val kundeId: Int = 0, var zustaendig: String = "", val beteiligte: MutableList<String> = mutableListOf(),
    val beschreibung: String = "", val kontakt: SKontakt = SKontakt(), val vertrag: SVertrag = SVertrag(),
    var gesperrt: Boolean = false, @SerialName("neue_kundenantwort") val neueKundenantwort: Boolean = false,
    val nachrichten: MutableList<SNachricht> = mutableListOf(), val anhaenge: MutableList<SAnhang> = mutableListOf(),
)

@Serializable class SEreignis(
    val id: Int, val art: String, val titel: String, val text: String = "", val von: String = "", var zeit: String = "",
    val ticket: String? = null, @SerialName("korrektur_id") val korrekturId: Int? = null,
    /** Für wen; leer heißt für alle. */
    val fuer: String = "", var gelesen: Boolean = false,
    /** Wer es ausgelöst hat; ihm wird es nicht gemeldet. */
    @SerialName("ausgeloest_von") val ausgeloestVon: String = "",
)

@Serializable class SZeit(
    val id: Int, val benutzer: String, val datum: String, val start: String, val ende: String, val minuten: Int,
    val beschreibung: String, val einsatzart: String = "", val ticket: String? = null,
    @SerialName("projekt_id") val projektId: Int? = null, val leistung: Int? = null,
)

@Serializable class Daten(
    /** Der Gruß; ein Logo, das mit "/" beginnt, liegt als Datei neben der Datendatei. */
    var gruss: JsonObject? = null,
    var version: JsonObject = JsonObject(emptyMap()),
    val seitengroesse: Int = 5,
    val benutzer: List<Nutzer>,
    val kunden: MutableList<SKunde> = mutableListOf(),
    val projekte: List<SProjekt> = emptyList(),
    val einsatzarten: List<SAuswahl> = emptyList(),
    val status: List<SAuswahl> = emptyList(),
    val prioritaeten: List<SAuswahl> = emptyList(),
    val schalter: List<JsonObject> = emptyList(),
    val tickets: MutableList<STicket> = mutableListOf(),
    val ereignisse: MutableList<SEreignis> = mutableListOf(),
    val zeiten: MutableList<SZeit> = mutableListOf(),
)

/** Ein laufender oder pausierter Timer: [gelaufen] Sekunden bis [laufSeit], danach läuft er weiter, solange gesetzt. */
class STimer(
    val start: String, var gelaufen: Long, var laufSeit: Instant?, val ticket: String?, val projektId: Int?,
    val einsatzart: String,
)

/** Eine Antwort: HTTP-Status und JSON-Körper. */
class Antwort(val status: Int, val koerper: JsonElement)

/** Ein Fehler, der als FehlerAntwort zurückgeht. */
class Abweisung(val status: Int, val code: String, val text: String, val zusatz: JsonObject = JsonObject(emptyMap())) : Exception(text)

class Ersatzserver(
    val daten: Daten,
    private var port: Int = 0,
    /** Die Uhr des Servers; Tests stellen sie. */
    var uhr: () -> Instant = Instant::now,
    private val zone: ZoneId = ZoneId.systemDefault(),
    /** Wo Dateien wie das Logo des Grußes liegen. */
    private val verzeichnis: File = File("stubs"),
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private var server: HttpServer? = null
    private val zufall = SecureRandom()
    private val schluessel = HashMap<String, String>()
    private val marken = HashMap<String, Triple<String, String, Instant>>()
    private val timer = HashMap<String, STimer>()
    private val schalterAn = HashMap<String, MutableMap<String, Boolean>>()
    private val kundenwahl = HashMap<String, Pair<Boolean, List<Int>>>()
    private val erledigt = HashMap<String, Antwort>()
    /** Die gemeldeten Push-Token je Benutzer. */
    val pushToken = HashMap<String, MutableList<String>>()
    private var naechsteId = 1000
    /** Läuft vor jeder Antwort mit der Adresse der Anfrage; Tests halten damit eine Antwort zurück. */
    var vorDerAntwort: (URI) -> Unit = {}
    /** Der zuletzt erzeugte Zwei-Faktor-Code; der Server schreibt ihn auch auf die Konsole. */
    var letzterCode: String = ""
        private set

    val basisUrl: String get() = "http://127.0.0.1:$port"

    init {
        // Ereignisse ohne Zeit in der Datendatei sind gerade eben geschehen, in ihrer Reihenfolge.
        daten.ereignisse.filter { it.zeit.isEmpty() }.forEach { it.zeit = ereigniszeit() }
    }

    /** Lauscht (wieder) auf dem Port; der Stand bleibt über ein Anhalten hinweg erhalten. */
    fun starten(): Ersatzserver = apply {
        if (server != null) return@apply
        server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0).also {
            it.createContext("/") { austausch -> vorDerAntwort(austausch.requestURI); synchronized(this) { bedienen(austausch) } }
            // Mehrere Threads, damit eine zurückgehaltene Antwort die übrigen nicht aufhält.
            it.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
            it.start()
            port = it.address.port
        }
    }

    fun anhalten() {
        server?.stop(0)
        server = null
    }

    private fun jetzt(): LocalDateTime = LocalDateTime.ofInstant(uhr(), zone)
    private fun iso(t: LocalDateTime) = t.withNano(0).format(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
    private fun id() = naechsteId++

    private fun bedienen(a: HttpExchange) {
        val antwort = try {
            val pfad = a.requestURI.rawPath
            when {
                pfad == "/app/android/version.json" -> Antwort(200, daten.version)
                pfad.endsWith(".png") && File(verzeichnis, pfad).isFile -> return senden(a, "image/png", File(verzeichnis, pfad).readBytes())
                pfad.startsWith("/dateien/") -> return datei(a, pfad.removePrefix("/dateien/").substringBefore('/').toInt())
                pfad.startsWith(WURZEL) -> api(a, pfad.removePrefix(WURZEL).trim('/').split('/'))
                else -> throw Abweisung(404, "nicht_gefunden", "Diesen Weg gibt es nicht.")
            }
        } catch (e: Abweisung) {
            Antwort(e.status, JsonObject(mapOf("fehler" to JsonPrimitive(e.text), "code" to JsonPrimitive(e.code)) + e.zusatz))
        }
        val bytes = antwort.koerper.toString().toByteArray()
        a.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        a.sendResponseHeaders(antwort.status, bytes.size.toLong())
        a.responseBody.use { it.write(bytes) }
    }

    private fun datei(a: HttpExchange, id: Int) {
        val anhang = daten.tickets.flatMap { it.anhaenge }.firstOrNull { it.id == id }
            ?: throw Abweisung(404, "nicht_gefunden", "Diesen Anhang gibt es nicht.")
        senden(a, if (anhang.istBild) "image/jpeg" else "application/octet-stream", anhang.bytes)
    }

    private fun senden(a: HttpExchange, typ: String, bytes: ByteArray) {
        a.responseHeaders.add("Content-Type", typ)
        a.sendResponseHeaders(200, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        a.responseBody.use { it.write(bytes) }
    }

    private fun api(a: HttpExchange, teile: List<String>): Antwort {
        val methode = a.requestMethod
        val roh = a.requestBody.readBytes()
        val typ = a.requestHeaders.getFirst("Content-Type").orEmpty()
        val abfrage = a.requestURI.rawQuery.orEmpty().split('&').filter { it.contains('=') }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('='), "UTF-8") }
        val koerper = if (methode == "POST" && !typ.startsWith("multipart/") && roh.isNotEmpty()) {
            runCatching { json.parseToJsonElement(String(roh)) as JsonObject }
                .getOrElse { throw Abweisung(400, "anfrage_unlesbar", "Die Anfrage war nicht lesbar.") }
        } else JsonObject(emptyMap())
        val weg = teile.joinToString("/")
        // Ohne Schlüssel gehen nur Gruß, Anmeldung und Code.
        if (weg == "gruss" && methode == "GET") return Antwort(200, buildJsonObject {
            put("gruss", daten.gruss?.let { g -> JsonObject(g + ("logo" to JsonPrimitive(text(g, "logo").let { if (it.startsWith("/")) basisUrl + it else it }))) } ?: JsonNull)
        })
        if (weg == "anmelden" && methode == "POST") return anmelden(koerper)
        if (weg == "zwei-faktor" && methode == "POST") return zweiFaktor(koerper)
        val kopf = a.requestHeaders.getFirst("Authorization")
            ?: throw Abweisung(401, "kein_schluessel", "Bitte anmelden.")
        val ich = schluessel[kopf.removePrefix("Bearer ")]
            ?: throw Abweisung(401, "schluessel_ungueltig", "Die Anmeldung ist abgelaufen. Bitte neu anmelden.")
        val nutzer = daten.benutzer.first { it.benutzername == ich }
        // Dieselbe Anfrage-Id ergibt dieselbe Antwort, ohne den Vorgang zu wiederholen.
        val anfrageId = a.requestHeaders.getFirst("X-Anfrage-Id")?.let { "$ich|$it" }
        anfrageId?.let { erledigt[it]?.let { alt -> return alt } }
        val antwort = try {
            bearbeiten(methode, teile, abfrage, koerper, roh, typ, nutzer, kopf.removePrefix("Bearer "))
        } catch (e: Abweisung) {
            if (e.status >= 500) throw e
            Antwort(e.status, JsonObject(mapOf("fehler" to JsonPrimitive(e.text), "code" to JsonPrimitive(e.code)) + e.zusatz))
        }
        // Nur Erfolge gelten als erledigt; eine abgewiesene Anfrage darf mit derselben Id erneut kommen.
        if (anfrageId != null && methode == "POST" && antwort.status in 200..299) erledigt[anfrageId] = antwort
        return antwort
    }

    private fun bearbeiten(
        methode: String, t: List<String>, abfrage: Map<String, String>, k: JsonObject, roh: ByteArray, typ: String,
        nutzer: Nutzer, schl: String,
    ): Antwort {
        val ich = nutzer.benutzername
        val get = methode == "GET"
        return when {
            t == listOf("abmelden") -> { schluessel.remove(schl); ok() }
            t == listOf("ich") && get -> Antwort(200, buildJsonObject { put("benutzer", benutzerJson(nutzer)) })
            t == listOf("start") && get -> Antwort(200, buildJsonObject {
                put("timer", timerJson(ich))
                put("heute_minuten", zeitenIn(ich, "heute").sumOf { it.minuten })
                put("meine_tickets", JsonArray(daten.tickets.filter { it.zustaendig == ich && offen(it) }.map { kurz(it, ich) }))
                put("zuletzt_kunden", JsonArray(zuletzt(ich).mapNotNull { z -> ticketVon(z)?.kundeId ?: z.projektId?.let { p -> daten.projekte.firstOrNull { it.id == p }?.kundeId } }
                    .distinct().mapNotNull { kundeKurz(it) }))
            })
            t == listOf("timer") && get -> Antwort(200, buildJsonObject { put("timer", timerJson(ich)) })
            t.size == 2 && t[0] == "timer" && !get -> timerAktion(t[1], k, ich)
            t == listOf("zeiten") && get -> {
                val liste = zeitenIn(ich, abfrage["zeitraum"] ?: "heute")
                Antwort(200, buildJsonObject { put("minuten", liste.sumOf { it.minuten }); put("zeiten", JsonArray(liste.map { zeitJson(it) })) })
            }
            t == listOf("zeiten") -> Antwort(200, buildJsonObject { put("zeit", zeitJson(buchen(k, ich))) })
            t == listOf("buchungsziele") && get -> buchungsziele(ich, abfrage["suche"].orEmpty())
            t == listOf("tickets") && get -> ticketliste(ich, abfrage)
            t == listOf("tickets") -> ticketAnlegen(k, ich)
            t.size == 2 && t[0] == "tickets" && get -> Antwort(200, buildJsonObject { put("ticket", voll(ticket(t[1]), ich)) })
            t.size >= 3 && t[0] == "tickets" -> ticketAktion(ticket(t[1]), t.drop(2), k, roh, typ, nutzer)
            t == listOf("kunden") && get -> Antwort(200, buildJsonObject {
                val s = abfrage["suche"].orEmpty()
                put("kunden", JsonArray(daten.kunden.filter { s.isBlank() || passt(s, it.name, it.person, it.telefon, it.adresse) }.map { kundeJson(it) }))
                put("weitere", false)
            })
            t == listOf("kunden") -> kundeAnlegen(k)
            t == listOf("einstellungen") && get -> einstellungen(ich)
            t == listOf("einstellungen") -> einstellungenSetzen(k, ich)
            t == listOf("ereignisse") && get -> ereignisse(ich, abfrage["seit"])
            t.size == 3 && t[0] == "korrekturen" && t[2] == "gelesen" -> {
                val e = daten.ereignisse.firstOrNull { it.korrekturId == t[1].toIntOrNull() && (it.fuer == ich || it.fuer.isEmpty()) }
                    ?: throw Abweisung(404, "nicht_gefunden", "Diese Korrektur gibt es nicht.")
                e.gelesen = true
                ok()
            }
            t == listOf("push-token") -> { pushToken.getOrPut(ich) { mutableListOf() } += text(k, "token"); ok() }
            else -> throw Abweisung(404, "nicht_gefunden", "Diesen Weg gibt es nicht.")
        }
    }

    // ---- Anmeldung ----

    private fun anmelden(k: JsonObject): Antwort {
        val nutzer = daten.benutzer.firstOrNull { it.benutzername == text(k, "benutzername") && it.passwort == text(k, "passwort") }
            ?: throw Abweisung(401, "anmeldung_falsch", "Benutzername oder Passwort stimmt nicht.")
        if (nutzer.zweiFaktor.isEmpty()) return angemeldet(nutzer)
        val marke = zeichen(16)
        letzterCode = (zufall.nextInt(900_000) + 100_000).toString()
        marken[marke] = Triple(nutzer.benutzername, letzterCode, uhr())
        // Die Konsole steht hier für die E-Mail mit dem Code.
        println("Ersatzserver: Code für ${nutzer.benutzername}: $letzterCode")
        return Antwort(200, buildJsonObject {
            put("zwei_faktor", buildJsonObject { put("marke", marke); put("verfahren", nutzer.zweiFaktor); put("adresse", nutzer.email) })
        })
    }

    private fun zweiFaktor(k: JsonObject): Antwort {
        // Eine Marke gilt zehn Minuten.
        val (benutzername, code) = marken[text(k, "marke")]?.takeIf { Duration.between(it.third, uhr()).toMinutes() < 10 }
            ?: throw Abweisung(400, "marke_ungueltig", "Die Anmeldung ist abgelaufen. Bitte erneut anmelden.")
        if (code != text(k, "code")) throw Abweisung(400, "code_falsch", "Der Code stimmt nicht.")
        marken.remove(text(k, "marke"))
        return angemeldet(daten.benutzer.first { it.benutzername == benutzername })
    }

    private fun angemeldet(nutzer: Nutzer): Antwort {
        val neu = zeichen(32)
        schluessel[neu] = nutzer.benutzername
        return Antwort(200, buildJsonObject { put("schluessel", neu); put("benutzer", benutzerJson(nutzer)) })
    }

    private fun zeichen(n: Int) = (1..n).map { "abcdefghijkmnpqrstuvwxyz23456789"[zufall.nextInt(32)] }.joinToString("")

    // ---- Timer und Zeiten ----

    private fun sekunden(t: STimer, bei: Instant) = t.gelaufen + (t.laufSeit?.let { Duration.between(it, bei).seconds.coerceAtLeast(0) } ?: 0)

    /** Wann der Vorgang geschah: jetzt, weniger der mitgeschickten vor_sekunden. */
    private fun zeitpunkt(k: JsonObject): Instant = uhr().minusSeconds(k["vor_sekunden"]?.jsonPrimitive?.longOrNull ?: 0)

    private fun timerJson(ich: String): JsonElement {
        val t = timer[ich] ?: return JsonNull
        return buildJsonObject {
            put("pausiert", t.laufSeit == null)
            put("start", t.start)
            put("sekunden", sekunden(t, uhr()))
            t.ticket?.let { put("ticket", kurz(ticket(it), ich)) }
            t.projektId?.let { p -> daten.projekte.firstOrNull { it.id == p }?.let { put("projekt", projektJson(it)) } }
            put("einsatzart", t.einsatzart)
            put("einsatzart_text", daten.einsatzarten.firstOrNull { it.wert == t.einsatzart }?.text ?: t.einsatzart)
        }
    }

    private fun laufender(ich: String, k: JsonObject): STimer {
        val t = timer[ich] ?: throw Abweisung(409, "kein_timer", "Es läuft kein Timer.")
        // Ein nachgetragener Vorgang gehört zu dem Timer, den er kannte.
        val kannte = k["timer_start"]?.jsonPrimitive?.contentOrNull
        if (kannte != null && kannte != t.start) throw Abweisung(409, "kein_timer", "Es läuft kein Timer.")
        return t
    }

    private fun timerAktion(art: String, k: JsonObject, ich: String): Antwort {
        val bei = zeitpunkt(k)
        when (art) {
            "start" -> {
                if (timer[ich] != null) throw Abweisung(409, "timer_laeuft", "Es läuft bereits eine Zeiterfassung.")
                val (ticket, projekt) = ziel(k, ich)
                timer[ich] = STimer(iso(LocalDateTime.ofInstant(bei, zone)), 0, bei, ticket?.nummer, projekt?.id, text(k, "einsatzart").ifBlank { "remote" })
            }
            "pause" -> laufender(ich, k).let { t -> t.laufSeit?.let { t.gelaufen = sekunden(t, bei); t.laufSeit = null } }
            "fortsetzen" -> laufender(ich, k).let { t -> if (t.laufSeit == null) t.laufSeit = bei }
            "abbrechen" -> { laufender(ich, k); timer.remove(ich) }
            "stopp" -> {
                val t = laufender(ich, k)
                val sek = sekunden(t, bei)
                val zeit = eintragen(ich, t.ticket, t.projektId, ((sek + 59) / 60).toInt().coerceAtLeast(1), text(k, "beschreibung"), t.einsatzart, bei, text(k, "vertragswechsel"))
                timer.remove(ich)
                return Antwort(200, buildJsonObject { put("zeit", zeitJson(zeit)) })
            }
            else -> throw Abweisung(404, "nicht_gefunden", "Diesen Weg gibt es nicht.")
        }
        return Antwort(200, buildJsonObject { put("timer", timerJson(ich)) })
    }

    /** Das Ziel einer Buchung: ein Ticket, auf dem man buchen darf, oder ein Projekt. */
    private fun ziel(k: JsonObject, ich: String): Pair<STicket?, SProjekt?> {
        text(k, "ticket").takeIf { it.isNotEmpty() }?.let { n ->
            val t = ticket(n)
            if (t.gesperrt || !offen(t)) throw Abweisung(403, "ticket_gesperrt", "Dieses Ticket ist abgeschlossen und gesperrt.")
            return t to null
        }
        val p = k["projekt_id"]?.jsonPrimitive?.intOrNull?.let { id -> daten.projekte.firstOrNull { it.id == id } }
            ?: throw Abweisung(400, "ziel_fehlt", "Bitte ein Ticket oder Projekt wählen.", buildJsonObject { put("feld", "ziel") })
        return null to p
    }

    private fun buchen(k: JsonObject, ich: String): SZeit {
        val (ticket, projekt) = ziel(k, ich)
        val minuten = k["minuten"]?.jsonPrimitive?.intOrNull ?: 0
        if (minuten < 1) throw Abweisung(400, "dauer_fehlt", "Bitte eine Dauer angeben.", buildJsonObject { put("feld", "minuten") })
        return eintragen(ich, ticket?.nummer, projekt?.id, minuten, text(k, "beschreibung"), text(k, "einsatzart"), zeitpunkt(k), text(k, "vertragswechsel"))
    }

    /** Bucht; steht der Vertrag des Tickets vor einem Wechsel, fragt er erst nach. */
    private fun eintragen(ich: String, nummer: String?, projektId: Int?, minuten: Int, beschreibung: String, einsatzart: String, ende: Instant, wechsel: String): SZeit {
        if (beschreibung.isBlank()) throw Abweisung(400, "beschreibung_fehlt", "Bitte kurz eintragen, was gemacht wurde.", buildJsonObject { put("feld", "beschreibung") })
        val vertrag = nummer?.let { ticket(it).vertrag }
        val nachfolger = vertrag?.nachfolger
        var leistung = vertrag?.leistung
        if (nachfolger != null) {
            when (wechsel) {
                "nachfolger" -> { vertrag.leistung = nachfolger; vertrag.nachfolger = null; leistung = nachfolger }
                "behalten" -> {}
                else -> throw Abweisung(409, "rueckfrage_vertragswechsel", "Der Vertrag ${leistung?.vertrag.orEmpty()} hat einen Nachfolger. Worauf soll gebucht werden?",
                    buildJsonObject { put("rueckfrage", buildJsonObject { put("ziel", "${nachfolger.bezeichnung} (${nachfolger.vertrag})"); put("alt", "${leistung?.bezeichnung.orEmpty()} (${leistung?.vertrag.orEmpty()})") }) })
            }
        }
        val bis = LocalDateTime.ofInstant(ende, zone)
        val von = bis.minusMinutes(minuten.toLong())
        val uhrzeit = DateTimeFormatter.ofPattern("HH:mm")
        val zeit = SZeit(id(), ich, bis.toLocalDate().toString(), von.format(uhrzeit), bis.format(uhrzeit), minuten, beschreibung.trim(), einsatzart, nummer, projektId, leistung?.id)
        daten.zeiten += zeit
        return zeit
    }

    private fun zeitenIn(ich: String, zeitraum: String): List<SZeit> {
        val heute = jetzt().toLocalDate()
        return daten.zeiten.filter { it.benutzer == ich }.filter { z ->
            val d = java.time.LocalDate.parse(z.datum)
            when (zeitraum) {
                "gestern" -> d == heute.minusDays(1)
                "woche" -> d.get(IsoFields.WEEK_BASED_YEAR) == heute.get(IsoFields.WEEK_BASED_YEAR) &&
                    d.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR) == heute.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                "monat" -> d.year == heute.year && d.month == heute.month
                else -> d == heute
            }
        }.sortedByDescending { it.datum + it.ende }
    }

    private fun zuletzt(ich: String) = daten.zeiten.filter { it.benutzer == ich }.sortedByDescending { it.datum + it.ende }

    private fun ticketVon(z: SZeit) = z.ticket?.let { n -> daten.tickets.firstOrNull { it.nummer == n } }

    private fun buchungsziele(ich: String, suche: String): Antwort {
        val zielJson = { t: STicket?, p: SProjekt? -> buildJsonObject {
            put("art", if (t != null) "ticket" else "projekt")
            t?.let { put("ticket", kurz(it, ich)) }
            p?.let { put("projekt", projektJson(it)) }
        } }
        val tickets = daten.tickets.filter { offen(it) && !it.gesperrt && (it.zustaendig == ich || ich in it.beteiligte) }
            .filter { suche.isBlank() || passt(suche, it.nummer, it.titel, kundeKurz(it.kundeId)?.let { k -> k["name"]?.jsonPrimitive?.content }) }
        val projekte = daten.projekte.filter { suche.isBlank() || passt(suche, it.name, daten.kunden.firstOrNull { k -> k.id == it.kundeId }?.name) }
        val zuletzt = zuletzt(ich).mapNotNull { z -> ticketVon(z)?.takeIf { offen(it) && !it.gesperrt }?.let { "t${it.nummer}" to zielJson(it, null) }
            ?: z.projektId?.let { p -> daten.projekte.firstOrNull { it.id == p } }?.let { "p${it.id}" to zielJson(null, it) } }
            .distinctBy { it.first }.take(5).map { it.second }
            .filter { suche.isBlank() || passt(suche, it.toString()) }
        return Antwort(200, buildJsonObject {
            put("zuletzt", JsonArray(zuletzt))
            put("tickets", JsonArray(tickets.map { kurz(it, ich) }))
            put("projekte", JsonArray(projekte.map { projektJson(it) }))
            put("einsatzarten", json.encodeToJsonElement(daten.einsatzarten))
        })
    }

    private fun zeitJson(z: SZeit) = buildJsonObject {
        put("id", z.id); put("datum", z.datum); put("start", z.start); put("ende", z.ende); put("minuten", z.minuten)
        put("beschreibung", z.beschreibung)
        put("einsatzart_text", daten.einsatzarten.firstOrNull { it.wert == z.einsatzart }?.text ?: z.einsatzart)
        ticketVon(z)?.let { put("ticket", kurz(it, z.benutzer)); kundeKurz(it.kundeId)?.let { k -> put("kunde", k) } }
        z.projektId?.let { p -> daten.projekte.firstOrNull { it.id == p }?.let { put("projekt", projektJson(it)) } }
    }

    // ---- Tickets ----

    private fun ticket(nummer: String) = daten.tickets.firstOrNull { it.nummer == nummer }
        ?: throw Abweisung(404, "nicht_gefunden", "Dieses Ticket gibt es nicht.")

    private fun offen(t: STicket) = t.status !in GELOEST

    private fun statusText(s: String) = daten.status.firstOrNull { it.wert == s }?.text ?: s

    private fun kurz(t: STicket, ich: String) = buildJsonObject {
        put("nummer", t.nummer); put("titel", t.titel); put("status", t.status); put("status_text", statusText(t.status))
        put("prioritaet", t.prioritaet); put("prioritaet_text", daten.prioritaeten.firstOrNull { it.wert == t.prioritaet }?.text ?: t.prioritaet)
        kundeKurz(t.kundeId)?.let { put("kunde", it) }
        put("neue_kundenantwort", t.neueKundenantwort); put("gesperrt", t.gesperrt); put("meins", t.zustaendig == ich)
        put("darf_zeit_erfassen", offen(t) && !t.gesperrt && (t.zustaendig == ich || ich in t.beteiligte))
    }

    private fun anhangJson(a: SAnhang) = JsonObject(json.encodeToJsonElement(a) as JsonObject + ("url" to JsonPrimitive("$basisUrl/dateien/${a.id}/${a.name}")))

    private fun nachrichtJson(t: STicket, n: SNachricht) = buildJsonObject {
        put("id", n.id); put("typ", n.typ); put("intern", n.typ == "intern"); put("absender", n.absender)
        put("inhalt", n.inhalt); put("titel", n.titel); put("zeit", n.zeit)
        put("anhaenge", JsonArray(t.anhaenge.filter { it.id in n.anhangIds }.map { anhangJson(it) }))
    }

    private fun voll(t: STicket, ich: String) = JsonObject(kurz(t, ich) + buildJsonObject {
        put("beschreibung", t.beschreibung)
        put("zustaendig", daten.benutzer.firstOrNull { it.benutzername == t.zustaendig }?.name ?: t.zustaendig)
        put("beteiligte", JsonArray(t.beteiligte.map { b -> JsonPrimitive(daten.benutzer.firstOrNull { it.benutzername == b }?.name ?: b) }))
        put("kontakt", json.encodeToJsonElement(t.kontakt))
        put("vertrag", buildJsonObject {
            t.vertrag.leistung?.let { put("leistung", json.encodeToJsonElement(it)) }
            put("waehlbar", JsonArray(listOfNotNull(t.vertrag.leistung, t.vertrag.nachfolger).map { json.encodeToJsonElement(it) }))
        })
        put("status_auswahl", json.encodeToJsonElement(daten.status))
        put("nachrichten", JsonArray(t.nachrichten.map { nachrichtJson(t, it) }))
        put("anhaenge", JsonArray(t.anhaenge.map { anhangJson(it) }))
    })

    private fun ticketliste(ich: String, abfrage: Map<String, String>): Antwort {
        val suche = abfrage["suche"].orEmpty()
        val seite = abfrage["seite"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val alle = daten.tickets.filter { t ->
            when (abfrage["bereich"]) {
                "meine" -> t.zustaendig == ich || ich in t.beteiligte
                "frei" -> t.zustaendig.isEmpty()
                else -> true
            } && (abfrage["status"] == "alle" || offen(t)) &&
                (suche.isBlank() || passt(suche, t.nummer, t.titel, daten.kunden.firstOrNull { it.id == t.kundeId }?.name))
        }
        val n = daten.seitengroesse
        return Antwort(200, buildJsonObject {
            put("tickets", JsonArray(alle.drop((seite - 1) * n).take(n).map { kurz(it, ich) }))
            put("seite", seite)
            put("weitere", alle.size > seite * n)
        })
    }

    private fun ticketAnlegen(k: JsonObject, ich: String): Antwort {
        val kundeId = k["kunde_id"]?.jsonPrimitive?.intOrNull ?: 0
        if (daten.kunden.none { it.id == kundeId }) throw Abweisung(400, "kunde_fehlt", "Diesen Kunden gibt es nicht.", buildJsonObject { put("feld", "kunde_id") })
        if (text(k, "titel").isBlank()) throw Abweisung(400, "titel_fehlt", "Bitte kurz eintragen, worum es geht.", buildJsonObject { put("feld", "titel") })
        val nummer = "T-${(daten.tickets.mapNotNull { it.nummer.removePrefix("T-").toIntOrNull() }.maxOrNull() ?: 1000) + 1}"
        val uebernehmen = k["uebernehmen"]?.jsonPrimitive?.booleanOrNull == true
        val t = STicket(nummer, text(k, "titel").trim(), "offen", text(k, "prioritaet").ifBlank { "mittel" }, kundeId,
            if (uebernehmen) ich else "", beschreibung = text(k, "beschreibung"))
        daten.tickets += t
        // Alle anderen erfahren vom neuen Ticket.
        daten.ereignisse += SEreignis(id(), "neues_ticket", "Neues Ticket", t.titel, daten.benutzer.first { it.benutzername == ich }.name, ereigniszeit(), t.nummer, ausgeloestVon = ich)
        return Antwort(200, buildJsonObject { put("ticket", voll(t, ich)) })
    }

    private fun ticketAktion(t: STicket, rest: List<String>, k: JsonObject, roh: ByteArray, typ: String, nutzer: Nutzer): Antwort {
        val ich = nutzer.benutzername
        val ticketAntwort = { benachrichtigt: Boolean? -> Antwort(200, buildJsonObject {
            put("ticket", voll(t, ich)); benachrichtigt?.let { put("kunde_benachrichtigt", it) } }) }
        val kunde = daten.kunden.firstOrNull { it.id == t.kundeId }
        return when {
            rest == listOf("uebernehmen") -> {
                if (t.zustaendig.isNotEmpty() && t.zustaendig != ich) {
                    throw Abweisung(409, "schon_zugewiesen", "Das Ticket hat schon ${daten.benutzer.firstOrNull { it.benutzername == t.zustaendig }?.name ?: t.zustaendig} übernommen.")
                }
                t.zustaendig = ich
                ticketAntwort(null)
            }
            rest == listOf("mitarbeit") -> { if (ich != t.zustaendig && ich !in t.beteiligte) t.beteiligte += ich; ticketAntwort(null) }
            rest == listOf("status") -> {
                val neu = text(k, "status")
                if (daten.status.none { it.wert == neu }) throw Abweisung(400, "status_unbekannt", "Diesen Status gibt es nicht.", buildJsonObject { put("feld", "status") })
                val geaendert = neu != t.status
                t.status = neu
                text(k, "notiz").takeIf { it.isNotBlank() }?.let { t.nachrichten += SNachricht(id(), "intern", nutzer.name, it, "Status: ${statusText(neu)}", iso(jetzt())) }
                ticketAntwort(geaendert && !kunde?.email.isNullOrBlank())
            }
            rest == listOf("nachrichten") -> {
                val inhalt = text(k, "inhalt")
                if (inhalt.isBlank()) throw Abweisung(400, "text_fehlt", "Bitte einen Text eingeben.", buildJsonObject { put("feld", "inhalt") })
                nachrichtAntwort(t, text(k, "typ"), inhalt, emptyList(), nutzer, kunde)
            }
            rest == listOf("anhaenge") -> {
                if (!typ.startsWith("multipart/form-data")) throw Abweisung(400, "anfrage_unlesbar", "Die Anfrage war nicht lesbar.")
                val teile = mehrteilig(roh, typ.substringAfter("boundary=").trim('"'))
                val sicht = teile.filter { it.name == "sichtbarkeit" }.map { String(it.bytes) }
                val beschreibung = teile.firstOrNull { it.name == "beschreibung" }?.let { String(it.bytes) }.orEmpty()
                val dateien = teile.filter { it.name == "dateien" }
                if (dateien.isEmpty()) throw Abweisung(400, "datei_fehlt", "Bitte ein Foto wählen.", buildJsonObject { put("feld", "dateien") })
                val neu = dateien.mapIndexed { i, d ->
                    SAnhang(id(), d.dateiname ?: "foto-$i.jpg", sicht.getOrElse(i) { "intern" }, nutzer.name, beschreibung, istBild = true, darfLoeschen = true, darfAendern = true)
                        .also { it.bytes = d.bytes }
                }
                t.anhaenge += neu
                val typWert = teile.firstOrNull { it.name == "typ" }?.let { String(it.bytes) } ?: "intern"
                nachrichtAntwort(t, typWert, beschreibung, neu.map { it.id }, nutzer, kunde)
            }
            rest.size == 3 && rest[0] == "anhaenge" -> {
                val anhang = t.anhaenge.firstOrNull { it.id == rest[1].toIntOrNull() } ?: throw Abweisung(404, "nicht_gefunden", "Diesen Anhang gibt es nicht.")
                when (rest[2]) {
                    "loeschen" -> {
                        if (!anhang.darfLoeschen) throw Abweisung(403, "nicht_erlaubt", "Diesen Anhang dürfen Sie nicht löschen.")
                        t.anhaenge.remove(anhang)
                        Antwort(200, buildJsonObject { put("geloescht", anhang.id) })
                    }
                    "sichtbarkeit" -> {
                        if (!anhang.darfAendern) throw Abweisung(403, "nicht_erlaubt", "Diesen Anhang dürfen Sie nicht ändern.")
                        val wert = text(k, "sichtbarkeit")
                        if (wert !in listOf("kunde", "intern")) throw Abweisung(400, "sichtbarkeit_unbekannt", "Diese Sichtbarkeit gibt es nicht.", buildJsonObject { put("feld", "sichtbarkeit") })
                        anhang.sichtbarkeit = wert
                        Antwort(200, buildJsonObject { put("anhang", anhangJson(anhang)) })
                    }
                    else -> throw Abweisung(404, "nicht_gefunden", "Diesen Weg gibt es nicht.")
                }
            }
            else -> throw Abweisung(404, "nicht_gefunden", "Diesen Weg gibt es nicht.")
        }
    }

    private fun nachrichtAntwort(t: STicket, typ: String, inhalt: String, anhaenge: List<Int>, nutzer: Nutzer, kunde: SKunde?): Antwort {
        val anKunden = typ == "support"
        val n = SNachricht(id(), if (anKunden) "support" else "intern", nutzer.name, inhalt.trim(), zeit = iso(jetzt()), anhangIds = anhaenge)
        t.nachrichten += n
        return Antwort(200, buildJsonObject {
            put("nachricht", nachrichtJson(t, n))
            put("an_kunden", anKunden)
            if (anKunden) put("versand", if (kunde?.email.isNullOrBlank()) "keine_adresse" else "gesendet")
        })
    }

    // ---- Kunden ----

    private fun kundeKurz(id: Int) = daten.kunden.firstOrNull { it.id == id }?.let { buildJsonObject { put("id", it.id); put("name", it.name); put("pruefung", it.pruefung) } }

    private fun kundeJson(k: SKunde) = json.encodeToJsonElement(k)

    private fun projektJson(p: SProjekt) = buildJsonObject { put("id", p.id); put("name", p.name); kundeKurz(p.kundeId)?.let { put("kunde", it) } }

    private fun kundeAnlegen(k: JsonObject): Antwort {
        val firma = text(k, "firma").trim()
        val name = text(k, "name").trim()
        if (firma.isBlank() && name.isBlank()) throw Abweisung(400, "name_fehlt", "Bitte eine Firma oder einen Namen angeben.", buildJsonObject { put("feld", "firma") })
        val anzeige = firma.ifBlank { name }
        if (k["trotzdem"]?.jsonPrimitive?.booleanOrNull != true) {
            val aehnlich = daten.kunden.filter { passt(anzeige, it.name) || passt(it.name, anzeige) || (name.isNotBlank() && passt(name, it.person)) }
            if (aehnlich.isNotEmpty()) throw Abweisung(409, "kunde_vorhanden", "Diesen Kunden gibt es vielleicht schon.",
                buildJsonObject { put("kunden", JsonArray(aehnlich.map { kundeJson(it) })) })
        }
        val adresse = text(k, "adresse")
        val neu = SKunde((daten.kunden.maxOfOrNull { it.id } ?: 0) + 1, anzeige, if (firma.isNotBlank()) name else "", text(k, "telefon"), text(k, "email").trim(), adresse, pruefung = true)
        daten.kunden += neu
        return Antwort(200, buildJsonObject { put("kunde", kundeJson(neu)) })
    }

    // ---- Einstellungen und Ereignisse ----

    private fun einstellungen(ich: String): Antwort {
        val an = schalterAn.getOrPut(ich) { daten.schalter.associate { it["kennung"]!!.jsonPrimitive.content to (it["an"]?.jsonPrimitive?.booleanOrNull ?: true) }.toMutableMap() }
        val (alle, auswahl) = kundenwahl[ich] ?: (true to emptyList())
        return Antwort(200, buildJsonObject {
            put("benachrichtigungen", JsonArray(daten.schalter.map { s -> JsonObject(s + ("an" to JsonPrimitive(an[s["kennung"]!!.jsonPrimitive.content] == true))) }))
            put("kunden", buildJsonObject {
                put("alle", alle)
                put("auswahl", JsonArray(auswahl.map { JsonPrimitive(it) }))
                put("zur_wahl", JsonArray(daten.kunden.filter { it.aktiv }.map { buildJsonObject { put("id", it.id); put("name", it.name) } }))
            })
        })
    }

    private fun einstellungenSetzen(k: JsonObject, ich: String): Antwort {
        einstellungen(ich)
        (k["benachrichtigungen"] as? JsonObject)?.forEach { (kennung, wert) ->
            if (daten.schalter.none { it["kennung"]?.jsonPrimitive?.content == kennung }) throw Abweisung(400, "schalter_unbekannt", "Diese Benachrichtigung gibt es nicht.")
            schalterAn.getValue(ich)[kennung] = wert.jsonPrimitive.booleanOrNull ?: false
        }
        (k["kunden"] as? JsonObject)?.let { w ->
            val auswahl = (w["auswahl"] as? JsonArray).orEmpty().mapNotNull { it.jsonPrimitive.intOrNull }
            if (auswahl.any { id -> daten.kunden.none { it.id == id } }) throw Abweisung(400, "kunde_unbekannt", "Diesen Kunden gibt es nicht.")
            kundenwahl[ich] = (w["alle"]?.jsonPrimitive?.booleanOrNull ?: true) to auswahl
        }
        return einstellungen(ich)
    }

    private fun ereignisse(ich: String, seit: String?): Antwort {
        val grenze = jetzt().minusDays(14)
        val sichtbar = daten.ereignisse.filter { (it.fuer.isEmpty() || it.fuer == ich) && it.ausgeloestVon != ich }
        val neu = sichtbar.filter { seit == null || it.zeit > seit }
            .filter { LocalDateTime.parse(it.zeit) >= grenze }
        return Antwort(200, buildJsonObject {
            put("ereignisse", JsonArray(neu.sortedByDescending { it.id }.map { e -> buildJsonObject {
                put("art", e.art); put("titel", e.titel); put("text", e.text); put("von", e.von); put("zeit", e.zeit)
                e.ticket?.let { n -> daten.tickets.firstOrNull { it.nummer == n }?.let { put("ticket", buildJsonObject { put("nummer", it.nummer); put("titel", it.titel) }) } }
                if (e.korrekturId != null && !e.gelesen) put("korrektur_id", e.korrekturId)
            } }))
            // Der Stand ist die Zeit des jüngsten Ereignisses; später heißt danach.
            put("stand", sichtbar.maxOfOrNull { it.zeit }.orEmpty())
        })
    }

    /** Legt ein Ereignis an, wie es der Server selbst täte, etwa bei einer Kundenantwort. */
    fun ereignis(art: String, titel: String, text: String, ticket: String? = null, fuer: String = "") {
        daten.ereignisse += SEreignis(id(), art, titel, text, "Kunde", ereigniszeit(), ticket, fuer = fuer)
    }

    /** Jetzt, auf Millisekunden, und stets nach dem jüngsten Ereignis, damit "danach" eindeutig bleibt. */
    private fun ereigniszeit(): String {
        var t = jetzt().truncatedTo(ChronoUnit.MILLIS)
        val juengstes = daten.ereignisse.mapNotNull { e -> e.zeit.takeIf { it.isNotEmpty() }?.let { LocalDateTime.parse(it) } }.maxOrNull()
        if (juengstes != null && !t.isAfter(juengstes)) t = juengstes.plusNanos(1_000_000)
        return t.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS"))
    }

    // ---- Hilfen ----

    private fun ok() = Antwort(200, buildJsonObject { put("ok", true) })

    private fun text(k: JsonObject, name: String) = k[name]?.jsonPrimitive?.contentOrNull.orEmpty()

    private fun passt(suche: String, vararg teile: String?) = teile.any { it?.contains(suche.trim(), ignoreCase = true) == true }

    private fun benutzerJson(n: Nutzer) = buildJsonObject {
        put("benutzername", n.benutzername); put("name", n.name); put("unternehmen", n.unternehmen); put("ist_admin", n.istAdmin)
        put("module", buildJsonObject { put("tickets", true); put("projekte", true) })
    }

    private class Teil(val name: String, val dateiname: String?, val bytes: ByteArray)

    /** Zerlegt einen multipart/form-data-Körper in seine Teile. */
    private fun mehrteilig(roh: ByteArray, grenze: String): List<Teil> {
        val trenner = "--$grenze".toByteArray()
        val teile = mutableListOf<Teil>()
        var pos = finde(roh, trenner, 0)
        while (pos >= 0) {
            val anfang = pos + trenner.size + 2
            val naechster = finde(roh, trenner, anfang)
            if (naechster < 0 || anfang > roh.size) break
            val kopfEnde = finde(roh, "\r\n\r\n".toByteArray(), anfang)
            val kopf = String(roh, anfang, kopfEnde - anfang)
            // Namen stehen mit oder ohne Anführungszeichen; "filename" zählt nicht als "name".
            val name = Regex("(?<![a-z])name=\"?([^\";\r\n]*)\"?").find(kopf)?.groupValues?.get(1).orEmpty()
            val datei = Regex("filename=\"?([^\";\r\n]*)\"?").find(kopf)?.groupValues?.get(1)
            teile += Teil(name, datei, roh.copyOfRange(kopfEnde + 4, naechster - 2))
            pos = naechster
        }
        return teile
    }

    private fun finde(roh: ByteArray, muster: ByteArray, ab: Int): Int {
        outer@ for (i in ab..roh.size - muster.size) {
            for (j in muster.indices) if (roh[i + j] != muster[j]) continue@outer
            return i
        }
        return -1
    }

    companion object {
        const val WURZEL = "/api/mobil/v1/"
        private val GELOEST = setOf("geloest", "geschlossen")

        /** Liest den Anfangsstand aus einer Datendatei. */
        fun aus(datei: File, port: Int = 0) =
            Ersatzserver(Json { ignoreUnknownKeys = true }.decodeFromString(Daten.serializer(), datei.readText()), port, verzeichnis = datei.absoluteFile.parentFile)
    }
}

/** Startet den Ersatzserver auf einem Port dieses Rechners (Vorgabe 8024) und läuft, bis er beendet wird. */
fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 8024
    val server = Ersatzserver.aus(File("stubs/daten.json"), port).starten()
    println("Ersatzserver läuft unter ${server.basisUrl} – beenden mit Strg+C.")
}

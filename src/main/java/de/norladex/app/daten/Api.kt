/*
 * Wraps the mobile backend's JSON API in one Ktor client rooted at wurzel, which is basisUrl plus
 * "api/mobil/v1/". Most public suspend methods add headers through kopf, send, and then end in one
 * of three ways: an exception while sending becomes ApiFehler "keine_verbindung", a 2xx is decoded
 * into the result or becomes "antwort_unlesbar", and any other status is decoded as FehlerAntwort
 * and copied into ApiFehler, with fallbacks for a blank code or text. Cancellation is always
 * rethrown unchanged. client, format and wurzel are shared by all calls, and schluessel is invoked
 * anew for each authorized request, so a changed key applies on the next call.
 */
package de.norladex.app.daten

import de.norladex.app.BuildConfig
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.call.body
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.prepareGet
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put


//  Der Draht zum Backend.

/**
 * Zugang zum TimeFlow24-Backend.
 *
 * Jeder Fehler des Servers kommt mit Code und Meldung als [ApiFehler] an. Schreibende Aufrufe
 * können eine Anfrage-Kennzeichnung (X-Anfrage-Id) mitschicken.
 * Zugriff auf die Mobil-API. Pfade sind relativ zu [wurzel], Schlüssel in snake_case.
 */
class Api(
    basisUrl: String,
    netz: HttpClientEngine? = null,   // null = Standard-Motor
    private val schluessel: () -> String?,
) {
    /**
     * trimEnd removes every trailing slash before the fixed suffix is added, so basisUrl "srv" and
     * "srv///" both give "srv/api/mobil/v1/". Each method appends a relative path without a
     * leading slash to this value, so there is exactly one slash between the base and the
     * endpoint.
     */
    private val wurzel = basisUrl.trimEnd('/') + "/api/mobil/v1/"
    /**
     * This one Json instance is used both by ContentNegotiation and by the manual FehlerAntwort
     * decoding. ignoreUnknownKeys lets the server add fields without breaking decoding.
     * explicitNulls = false leaves null properties out when serializable classes are encoded, and
     * it lets absent keys decode as null for nullable properties.
     */
    private val format = Json { ignoreUnknownKeys = true; explicitNulls = false }

    /**
     * The configuration is kept as a value so that both constructor branches below install the
     * same plugins and settings, whether or not an engine was passed in.
     */
    private val einstellung: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false // wir werten unseren Umschlag selbst aus.
        install(ContentNegotiation) { json(format) }
        install(HttpTimeout) {
            // Establishing the connection may take at most 10 seconds before the call fails and
            // lands in the method's generic catch.
            connectTimeoutMillis = 10_000
            // The request timeout bounds the whole exchange, upload and download included, so a
            // large multipart upload in fotosHochladen must finish within 90 seconds.
            requestTimeoutMillis = 90_000
        }
    }

    /**
     * The client is built once per Api and reused by every call. Without netz, HttpClient(config)
     * picks the engine that Ktor finds among the app's dependencies; with netz, the given engine
     * is used with the same einstellung.
     */
    private val client: HttpClient =
        if (netz != null) HttpClient(netz, einstellung) else HttpClient(einstellung)

    /** Gruß – GET ohne Schlüssel. */
    suspend fun gruss(): Gruss? {
        // kopf(false) sends User-Agent and Accept but never an Authorization header, even when
        // schluessel would return a key.
        val antwort = try {
            client.get(wurzel + "gruss/") { kopf(mitSchluessel = false) }
        } catch (e: CancellationException) {
            // CancellationException is itself a subclass of Exception, so this clause must come
            // before the generic one; otherwise a cancelled coroutine would be reported to the
            // user as a missing connection.
            throw e
        } catch (e: Exception) {
            // Der Mensch bekommt eine verständliche Meldung, der technische Grund landet nur im Log.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // Because expectSuccess is false, Ktor does not throw for 4xx or 5xx responses; isSuccess
        // accepts the range 200 to 299, and everything else goes to the error branch.
        return if (antwort.status.isSuccess()) {
            try {
                // The body is decoded through ContentNegotiation with format; the gruss field may
                // be null and is returned as it is.
                antwort.body<GrussAntwort>().gruss
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Any decoding problem in a 2xx answer becomes "antwort_unlesbar" and not
                // "keine_verbindung", since the server did answer.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val body = try {
                // The error body is read as text and decoded with format directly, so the result
                // does not depend on the response's Content-Type header.
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // A default FehlerAntwort replaces a body that is empty, not JSON or shaped
                // differently; its fields then pass through the ifBlank fallbacks below.
                FehlerAntwort()
            }
            // Worked case: a 403 whose body is {"code":"gesperrt","fehler":" "} gives
            // ApiFehler("gesperrt", "Das hat nicht geklappt (Fehler 403).", 403, ...), because a
            // blank fehler is replaced by the generic text with the status number. The positional
            // order is code, text, status, rueckfrage, feld, kunden, the same order the named
            // calls elsewhere use.
            throw ApiFehler(
                body.code.ifBlank { "unbekannt" },
                body.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                body.rueckfrage,
                body.feld,
                body.kunden,
            )
        }
    }

    /** Meldet mit Benutzername und Passwort an; jeder Fehlschlag kommt als [ApiFehler]. */
    suspend fun anmelden(
        benutzername: String,
        passwort: String,
        geraet: String,
        merken: Boolean,
        geraetKennung: String,
    ): AnmeldeAntwort {
        // AnmeldeDaten is serialized by ContentNegotiation with format, so its nullable properties
        // that are null are omitted from the JSON.
        val daten = AnmeldeDaten(benutzername, passwort, geraet, merken, geraetKennung)
        val antwort = try {
            client.post(wurzel + "anmelden/") {
                // Login goes out without an Authorization header, whatever schluessel currently
                // returns.
                kopf(false)
                // The JSON content type is set before setBody so that the ContentNegotiation
                // converter serializes daten rather than the raw object being rejected.
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        // The error case is handled first here and ends in a throw, so the decoding of
        // AnmeldeAntwort below runs only for 2xx responses.
        if (!antwort.status.isSuccess()) {
            // Unlesbare Fehlerantworten werden durch eine leere FehlerAntwort ersetzt.
            val fehlerAntwort = try {
                // Same manual decoding as in every method: body text first, then FehlerAntwort
                // through format, with a default instance when that fails.
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // rueckfrage, feld and kunden from the server's error body are passed through
            // unchanged so the caller can react to them.
            throw ApiFehler(
                fehlerAntwort.code.ifBlank { "unbekannt" },
                fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                rueckfrage = fehlerAntwort.rueckfrage,
                feld = fehlerAntwort.feld,
                kunden = fehlerAntwort.kunden,
            )
        }
        return try {
            // The login result is returned as the whole AnmeldeAntwort, not unwrapped.
            antwort.body<AnmeldeAntwort>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }


    /** Bestätigt die Anmeldung mit dem Code. */
    suspend fun zweiFaktor(marke: String, code: String): AnmeldeAntwort {
        val pfad = "zwei-faktor/"
        // CodeDaten carries marke and code as the request body.
        val daten = CodeDaten(marke, code)
        val response: HttpResponse = try {
            client.post(wurzel + pfad) {
                // Like anmelden, this step sends no bearer token.
                kopf(false)
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: " + e::class.simpleName + ": " + e.message)
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }

        // The return sits inside the try, so a decoding exception becomes "antwort_unlesbar",
        // while a non-2xx status skips this block and falls through to the error handling.
        if (response.status.isSuccess()) {
            try {
                return response.body<AnmeldeAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        // An unreadable error body falls back to an empty error answer.
        val antwort = try {
            // Reached only for non-2xx responses; a failed decode yields a default FehlerAntwort.
            format.decodeFromString(FehlerAntwort.serializer(), response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }

        // Positional arguments: code, text, status number, then rueckfrage, feld and kunden from
        // the error body.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }



    suspend fun abmelden() {
        // Logout sends the key and a Leer instance serialized as JSON.
        val antwort = try {
            client.post("${wurzel}abmelden/") {
                kopf(true); contentType(ContentType.Application.Json); setBody(Leer())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            // This is the only connection-failure ApiFehler in the class that passes status 0
            // explicitly; the other methods leave the status argument out.
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
                0,
            )
        }
        if (antwort.status.isSuccess()) {
            // The answer is decoded as a map of booleans only to check its shape, and the value is
            // discarded: {"ok":true} passes, while {"ok":"ja"} or a non-JSON body becomes
            // "antwort_unlesbar" even though the status was 2xx.
            try { antwort.body<Map<String, Boolean>>() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.", 0)
            }
            // A successful logout returns Unit; the caller learns nothing from the body.
            return
        }
        // Unlesbarer Fehlerkörper: leere Fehlerantwort, dann greifen die Ersatztexte.
        val fehler = try {
            // Non-2xx: decode the error envelope or fall back to a default FehlerAntwort.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { FehlerAntwort() }
        // Same mapping as everywhere, with the failing status number in the fallback text.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    // The calls that load the current user and the start data from the server, including how
    // their failures are turned into ApiFehler.
    // ─── Angemeldeter Benutzer ──────────────────────────────────
    /**
     * Lädt den angemeldeten Benutzer (GET ich/).
     *
     * Fehler kommen als ApiFehler mit einer Meldung, die die UI anzeigen kann.
     */
    suspend fun ich(): Benutzer {
        // prepareGet with execute() and no block reads the whole response into memory before
        // returning, so body and bodyAsText can be called on it afterwards, as with a plain get.
        val antwort = try {
            client.prepareGet("${wurzel}ich/") {
                // The current user is only available with the Bearer token, which kopf adds when
                // schluessel returns a value.
                kopf(mitSchluessel = true)
            }.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (antwort.status.isSuccess()) {
            val ergebnis = try {
                // The user is wrapped in IchAntwort; only its benutzer field is returned.
                antwort.body<IchAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return ergebnis.benutzer
        }

        val fehler = try {
            // Error body decoded by reified type here; the result is the same as passing
            // FehlerAntwort.serializer().
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Unlesbare Fehlerantwort: mit leeren Angaben weiter.
            FehlerAntwort()
        }
        // A blank server code becomes "unbekannt"; a blank message becomes the generic text with
        // antwort.status.value, for example 500 gives "Fehler 500".
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    // ─── Start-Daten laden ──────────────────────────────────────
    /**
     * Lädt die Start-Daten (GET start/).
     */
    suspend fun start(): StartDaten {
        val antwort = try {
            // Same prepared-request form as ich, with the key in the headers.
            client.prepareGet("${wurzel}start/") {
                kopf(mitSchluessel = true)
            }.execute()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (antwort.status.isSuccess()) {
            return try {
                // StartDaten is decoded directly from the response body, without a wrapper object.
                antwort.body<StartDaten>()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        val fehler = try {
            // Non-2xx path: manual decoding, so an HTML error page from a proxy still yields a
            // default FehlerAntwort rather than an exception.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Unlesbare Fehlerantwort: mit leeren Angaben weiter.
            FehlerAntwort()
        }
        // The resulting ApiFehler carries the HTTP status, so a caller can tell a 401 from a 500.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    /** Lädt den aktuellen Timerstand (GET `timer/`, mit Schlüssel). */
    suspend fun timer(): TimerStand? {
        val antwort = try {
            // GET with the key; the response is fully received by client.get before status checks.
            client.get(wurzel + "timer/") {
                kopf(mitSchluessel = true)
            }
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            // Keine Antwort vom Server, etwa ohne Netzverbindung.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // Non-2xx responses are handled first and always end in a throw, so the code after this
        // block sees only 2xx.
        if (!antwort.status.isSuccess()) {
            // Antwort ja, doch Fehler: ihn lesbar machen statt Rohtext.
            val fehler = try {
                // The reified decodeFromString uses the same format as the ContentNegotiation
                // converter.
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                FehlerAntwort()
            }
            throw ApiFehler(
                fehler.code.ifBlank { "unbekannt" },
                fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                fehler.rueckfrage,
                fehler.feld,
                fehler.kunden,
            )
        }
        val stand = try {
            // TimerAntwort wraps the state; only its timer field is returned below.
            antwort.body<TimerAntwort>()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
        // The result is nullable, and a null timer is passed to the caller unchanged rather than
        // treated as an error.
        return stand.timer
    }

    /**
     * Sendet eine Pause an `timer/pause/` und liefert den neuen Timer-Stand.
     * Fehlerantworten des Servers werden als [ApiFehler] geworfen.
     */
    suspend fun timerPause(): TimerStand? {
        // This method uses one outer try around the whole exchange, unlike its neighbours, which
        // wrap only the send call.
        return try {
            val antwort = client.post(wurzel + "timer/pause/") {
                kopf(true)
                contentType(ContentType.Application.Json)
                // Leer is sent as the JSON body, so the request always has a body and a content
                // type.
                setBody(Leer())
            }
            if (antwort.status.isSuccess()) {
                try {
                    // The timer field of the decoded TimerAntwort is the value of the
                    // if-expression and so of the method.
                    antwort.body<TimerAntwort>().timer
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
                }
            } else {
                val fehler: FehlerAntwort = try {
                    // bodyAsText is called before decoding; the let only passes the text on to
                    // format.
                    antwort.bodyAsText()
                        .let { format.decodeFromString(FehlerAntwort.serializer(), it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Unlesbarer Fehlertext: mit leerer FehlerAntwort weitermachen.
                    FehlerAntwort()
                }
                // Named arguments here list the same fields in the same order as the positional
                // calls elsewhere.
                throw ApiFehler(
                    code = fehler.code.ifBlank { "unbekannt" },
                    text = fehler.fehler.ifBlank {
                        "Das hat nicht geklappt (Fehler ${antwort.status.value})."
                    },
                    status = antwort.status.value,
                    rueckfrage = fehler.rueckfrage,
                    feld = fehler.feld,
                    kunden = fehler.kunden,
                )
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: ApiFehler) {
            // The ApiFehler thrown inside the try must be passed through before the generic clause
            // below, or the server's code and message would be replaced by "keine_verbindung".
            throw e
        } catch (e: Exception) {
            // Reached for exceptions from the send itself; the inner try blocks already handle
            // failures while reading bodies.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
    }

    /**
     * Lässt eine angehaltene Zeit weiterlaufen. Antwortet mit dem frischen Timer-Stand.
     */
    suspend fun timerFortsetzen(): TimerStand? {
        // Resuming sends the key and a Leer body, like timerPause.
        val resp = try {
            client.post("${wurzel}timer/fortsetzen/") {
                kopf(true)
                // Immer JSON senden (auch leeren Objekt-Körper).
                contentType(ContentType.Application.Json)
                setBody(Leer())
            }
        } catch (e: CancellationException) {
            throw e // Aufhören ist kein Fehler, den man dem Nutzer zeigt
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (resp.status.isSuccess()) {
            return try {
                // The new state is taken from TimerAntwort.timer and may be null.
                resp.body<TimerAntwort>().timer
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        // Fehler vom Server: code und fehler lesen, falls möglich. Schlägt schon das Lesen der
        // Antwort fehl, gilt eine leere Fehlerantwort mit Ersatztexten.
        val fehler = try {
            // Non-2xx: the error body is decoded manually with format.
            format.decodeFromString<FehlerAntwort>(resp.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // The ApiFehler keeps the server's rueckfrage, feld and kunden alongside code, text and
        // status.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${resp.status.value})." },
            resp.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    /**
     * Cancels the running timer; the method returns nothing, but a 2xx answer must still decode as
     * TimerAntwort or the call fails.
     */
    suspend fun timerAbbrechen() {
        val pfad = "timer/abbrechen/"
        val response: HttpResponse = try {
            // The url set inside the builder gives the same request as passing the address to post
            // directly.
            client.post {
                url(wurzel + pfad)
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(Leer())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (response.status.isSuccess()) {
            try {
                // The decoded TimerAntwort is discarded; decoding only checks that the success
                // body has the expected shape.
                response.body<TimerAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // Unit return after the shape check passes.
            return
        }

        // An unreadable error body falls back to an empty FehlerAntwort.
        val antwort: FehlerAntwort = try {
            // Non-2xx: decode the envelope, or use a default FehlerAntwort.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }

        // Status and fallback text use response.status.value, the number of the failing response.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }

    /**
     * Startet einen Timer am Buchungsziel.
     *
     * Ziel, Einsatzart, Vertragsauswahl und Leistung gehen im Rumpf mit; eine vorhandene
     * [anfrageId] wird als Kopf `X-Anfrage-Id` mitgeschickt.
     *
     * @throws ApiFehler `keine_verbindung` ohne Verbindung, `antwort_unlesbar` bei unlesbarer
     *   Erfolgsantwort, sonst Code und Meldung aus der Fehlerantwort des Servers
     */
    suspend fun timerStart(
        ziel: Buchungsziel,
        einsatzart: String,
        anfrageId: String?,
        aufVertrag: Boolean?,
        leistungId: Int?,
    ): TimerStand? {
        // The body is built by timerStartRumpf before sending, so the same JsonObject goes out
        // unchanged on each try of this call.
        val rumpf = timerStartRumpf(ziel, einsatzart, aufVertrag, leistungId)
        val antwort: HttpResponse = try {
            client.post {
                url("${wurzel}timer/start/")
                kopf(mitSchluessel = true)
                // The header is added only when anfrageId is not null; ANFRAGE_KOPF holds the same
                // name.
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                // A JsonObject needs no serializer lookup beyond the one ContentNegotiation
                // already has for JSON elements.
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // Only 2xx leads to decoding; any other status falls through to the error envelope.
        if (antwort.status.isSuccess()) {
            val timerAntwort = try {
                antwort.body<TimerAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // The caller gets the nullable TimerStand from the wrapper.
            return timerAntwort.timer
        }
        // Unlesbare Fehlerkörper werden wie eine leere Fehlerantwort behandelt.
        val fehlerAntwort = try {
            // Decoded through the explicit serializer rather than the reified call; the effect is
            // the same.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // code and text fall back to "unbekannt" and the generic message with the status number
        // when blank.
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }

    /** JSON-Rumpf des Start-Aufrufs. */
    fun timerStartRumpf(
        ziel: Buchungsziel,
        einsatzart: String,
        aufVertrag: Boolean?,
        leistungId: Int?,
    ): JsonObject = buildJsonObject {
        // zielEintragen writes the ticket and/or projekt keys first; a ziel with neither adds no
        // target key at all.
        zielEintragen(ziel)
        // einsatzart is always sent, even when blank.
        put("einsatzart", einsatzart)
        // Optional keys are left out when null, not sent as JSON null. Example: projekt id 7,
        // einsatzart "e", aufVertrag null, leistungId 3 gives
        // {"projekt_id":7,"einsatzart":"e","vertragsleistung":3}.
        if (aufVertrag != null) put("auf_vertrag", aufVertrag)
        // The contract service id goes out under the key "vertragsleistung", not "leistung_id".
        if (leistungId != null) put("vertragsleistung", leistungId)
    }


    /**
     * Sendet [rumpf] per POST an [pfad] und liefert den Timer-Stand aus der Antwort.
     * Netzfehler, unlesbare Antworten und Fehlerstatus werden als [ApiFehler] geworfen.
     */
    suspend fun timerNachtragen(pfad: String, rumpf: JsonObject, anfrageId: String?): TimerStand? {
        // Generic variant: the caller chooses both the endpoint and the finished body.
        val antwort: HttpResponse =
            try {
                // pfad is appended to wurzel as it stands, so it must be relative without a
                // leading slash; "/timer/x/" would produce a double slash after "v1".
                client.post(wurzel + pfad) {
                    kopf(true)
                    if (anfrageId != null) {
                        // The request id, when present, goes out under the same header name as in
                        // timerStart.
                        header("X-Anfrage-Id", anfrageId)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(rumpf)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
                throw ApiFehler(
                    "keine_verbindung",
                    "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
                )
            }

        // On 2xx the body must be a TimerAntwort regardless of which pfad was called.
        if (antwort.status.isSuccess()) {
            val timerAntwort =
                try {
                    antwort.body<TimerAntwort>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
                }
            // Returns the nullable timer field of the answer.
            return timerAntwort.timer
        }

        // Fehlerrumpf lesen; ist er nicht lesbar, mit leeren Angaben weiter
        val fehlerAntwort =
            try {
                // Non-2xx: manual decoding with a default on failure.
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
        // Same error mapping as the other methods, using antwort.status.value.
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }


    /**
     * Sends a caller-built body to timer/stopp/, the same endpoint timerStopp uses with its own
     * body, and returns the Zeit from a ZeitAntwort.
     */
    suspend fun timerStoppNachtragen(rumpf: JsonObject, anfrageId: String?): Zeit {
        val pfad = "timer/stopp/"
        val response: HttpResponse = try {
            client.post {
                url(wurzel + pfad)
                // Requests carry the key; the request id header follows only when given.
                kopf(true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                // rumpf is sent exactly as the caller built it.
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (response.status.isSuccess()) {
            val antwort = try {
                // A stop answers with the booked time wrapped in ZeitAntwort, not with a timer
                // state.
                response.body<ZeitAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar.",
                )
            }
            // Only the zeit field is returned.
            return antwort.zeit
        }

        // Fehlerantwort des Servers lesen; ist sie unlesbar, bleibt es bei den Standardwerten
        val fehler = try {
            // Non-2xx: the error body is decoded with format; a failure leaves a default
            // FehlerAntwort.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping: code, text, status, rueckfrage, feld, kunden.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    /**
     * Trägt eine Zeit nach. [rumpf] ist der fertige JSON-Body für `POST zeiten/`.
     * Ist [anfrageId] gesetzt, geht sie als Kopfzeile `X-Anfrage-Id` mit.
     *
     * Bei Erfolg (2xx) steht die Zeit in der Antwort; sonst ein [ApiFehler] mit code/fehler.
     */
    suspend fun zeitNachtragen(rumpf: JsonObject, anfrageId: String?): Zeit {
        // Same endpoint as zeitBuchen; here the caller supplies the complete body.
        val antwort = try {
            client.post("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                // let adds the header only for a non-null id; the result of let is unused.
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e // Koroutinen-Abbruch NIE schlucken
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            // The connection message comes from HinweisKeineVerbindung, which has the same text as
            // the literals in the other methods, so changing the wording needs both places.
            throw ApiFehler("keine_verbindung", HinweisKeineVerbindung)
        }

        if (antwort.status.isSuccess()) {
            return try {
                // Returns the booked Zeit unwrapped from ZeitAntwort.
                antwort.body<ZeitAntwort>().zeit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Uses the companion text, equal to the literal used elsewhere.
                throw ApiFehler("antwort_unlesbar", HinweisAntwortUnlesbar)
            }
        }

        val fehler = try {
            // Non-2xx: explicit serializer, default instance on failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort() // leerer Body oder kein JSON -> generischer Fallback unten
        }
        // Named arguments; fallbacks apply when code or fehler is blank.
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }



    /** Stoppt den laufenden Timer. */
    suspend fun timerStopp(
        beschreibung: String,
        vertragswechsel: String,
        anfrageId: String?,
    ): Zeit {
        // Both keys are always present. Example: beschreibung "b" and vertragswechsel "v" give
        // {"beschreibung":"b","vertragswechsel":"v"}.
        val body = buildJsonObject {
            put("beschreibung", beschreibung)
            put("vertragswechsel", vertragswechsel)
        }
        val antwort = try {
            client.post {
                url("${wurzel}timer/stopp/")
                kopf(true)
                // ANFRAGE_KOPF holds the same header name that other methods write as a literal.
                if (anfrageId != null) header(ANFRAGE_KOPF, anfrageId)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            println("TimeFlow24 Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // 2xx answers must decode as ZeitAntwort.
        if (antwort.status.isSuccess()) {
            val daten = try {
                antwort.body<ZeitAntwort>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (fehler: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // The stop returns the resulting Zeit.
            return daten.zeit
        }
        // Unlesbare Fehlerantworten fallen auf eine leere FehlerAntwort zurück
        val leib = try {
            // Non-2xx: decode the envelope into leib, or use a default.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            FehlerAntwort()
        }
        // The status number appears in the fallback text, for example "Fehler 409".
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            text = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }

    /**
     * Constants shared by the methods; AGENT is built at compile time from the build's version
     * name.
     */
    companion object {
        /**
         * Public so that other code can use the same header name.
         */
        const val ANFRAGE_KOPF = "X-Anfrage-Id"

        /** Kennung der App im User-Agent jeder Anfrage. */
        private const val AGENT = "TimeFlow24-Android/" + BuildConfig.VERSION_NAME

        // Sichtbare Fehlertexte.
        private const val HinweisKeineVerbindung = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
        /**
         * HinweisKeineVerbindung and this text are used only by zeitNachtragen; the other methods
         * write the same sentences out as literals.
         */
        private const val HinweisAntwortUnlesbar = "Die Antwort des Servers war nicht lesbar."
    }

    /** Bucht eine Zeit auf ein Ziel und liefert den Eintrag, den der Server zurückgibt. */
    suspend fun zeitBuchen(
        ziel: Buchungsziel,
        minuten: Int,
        beschreibung: String,
        einsatzart: String,
        vertragswechsel: String,
        anfrageId: String?,
    ): Zeit {
        // The body comes from zeitRumpf, so the key set matches zeitRumpf exactly.
        val rumpf = zeitRumpf(ziel, minuten, beschreibung, einsatzart, vertragswechsel)
        val antwort = try {
            // POST to zeiten/ with the key; the request id header is optional.
            client.post("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        // Only 2xx responses reach the decoding.
        if (antwort.status.isSuccess()) {
            return try {
                // The booked entry is unwrapped from ZeitAntwort.
                antwort.body<ZeitAntwort>().zeit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }

        // Nicht-2xx: den Fehlerkörper lesen; ist er unlesbar, gelten die Vorgaben.
        val fehlerAntwort = try {
            // Non-2xx: read text, decode with the explicit serializer, default instance on
            // failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Named arguments with the usual ifBlank fallbacks.
        throw ApiFehler(
            code = fehlerAntwort.code.ifBlank { "unbekannt" },
            text = fehlerAntwort.fehler
                .ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehlerAntwort.rueckfrage,
            feld = fehlerAntwort.feld,
            kunden = fehlerAntwort.kunden,
        )
    }

    /** Der JSON-Körper von `POST /zeiten/`. */
    fun zeitRumpf(
        ziel: Buchungsziel,
        minuten: Int,
        beschreibung: String,
        einsatzart: String,
        vertragswechsel: String,
    ): JsonObject = buildJsonObject {
        // Target keys first, then the four fields, which are always sent.
        zielEintragen(ziel)
        // Example: projekt id 7, minuten 30 gives
        // {"projekt_id":7,"minuten":30,"beschreibung":...,"einsatzart":...,"vertragswechsel":...};
        // minuten is sent as a JSON number without any range check.
        put("minuten", minuten)
        put("beschreibung", beschreibung)
        put("einsatzart", einsatzart)
        put("vertragswechsel", vertragswechsel)
    }

    /** Lädt die Zeitenliste für den angegebenen Zeitraum. */
    suspend fun zeiten(zeitraum: String): Zeitenliste {
        // GET with the key and one query parameter.
        val antwort = try {
            client.get("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                // zeitraum is always sent and URL-encoded by Ktor, even when blank.
                parameter("zeitraum", zeitraum)
            }
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            println("TimeFlow24 Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                // Zeitenliste is decoded directly from the response, without a wrapper.
                antwort.body<Zeitenliste>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (anderer: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        // Non-2xx: manual decoding of the error envelope.
        val leib = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (anderer: Exception) {
            FehlerAntwort() // kein Fehlerjson: Standardtext unten
        }
        // Named arguments; blank fields fall back to "unbekannt" and the generic text.
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            text = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }

    /** Lädt die Buchungsziele, bei nicht leerer Suche gefiltert. */
    suspend fun buchungsziele(suche: String): Buchungsziele {
        // GET buchungsziele/ with the key.
        val antwort = try {
            client.get("${wurzel}buchungsziele/") {
                kopf(mitSchluessel = true)
                // isNotBlank also drops whitespace-only input: "  " sends no parameter, "abc"
                // sends ?suche=abc.
                if (suche.isNotBlank()) parameter("suche", suche)
            }
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            println("TimeFlow24 Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                // Buchungsziele is decoded directly without a wrapper.
                antwort.body<Buchungsziele>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (anderer: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        // Non-2xx: manual decoding, default on failure.
        val leib = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (anderer: Exception) {
            FehlerAntwort() // kein Fehlerjson: Standardtext unten
        }
        // Same mapping as the other methods.
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            text = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }

    /** Die Liste eines Bereichs, gefiltert, seitenweise. */
    suspend fun tickets(bereich: String, status: String, suche: String, seite: Int): Ticketliste {
        // GET with four query parameters built inside the request block.
        val antwort = try {
            client.get {
                url("${wurzel}tickets/")
                kopf(mitSchluessel = true)
                // bereich and status are always sent, even when blank.
                parameter("bereich", bereich)
                parameter("status", status)
                // 'suche' nur senden, wenn ein Suchtext eingegeben ist.
                if (suche.isNotBlank()) parameter("suche", suche)
                // seite is sent as a number. Example: bereich "b", status "s", suche "  ", seite 2
                // gives ?bereich=b&status=s&seite=2.
                parameter("seite", seite)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen."
            )
        }
        // if-expression: the success branch returns Ticketliste, the else branch always throws.
        return if (antwort.status.isSuccess()) {
            try {
                // Ticketliste is decoded directly from the body.
                antwort.body<Ticketliste>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val fehler = try {
                // Non-2xx: error envelope decoded with format.
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // Named arguments with the usual fallbacks.
            throw ApiFehler(
                code = fehler.code.ifBlank { "unbekannt" },
                text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                status = antwort.status.value,
                rueckfrage = fehler.rueckfrage,
                feld = fehler.feld,
                kunden = fehler.kunden
            )
        }
    }


    // Fetches a ticket by number, turns connection, body and error-response failures into ApiFehler,
    // and returns the ticket.
    /** Holt ein Ticket anhand seiner Nummer; jeder Fehler wird zu einem ApiFehler. */
    suspend fun ticket(nummer: String): TicketVoll {
        // nummer becomes a path segment as it stands, for example "tickets/42/".
        val pfad = "tickets/${nummer}/"
        val antwort: HttpResponse = try {
            // GET with the key.
            client.get(wurzel + pfad) { kopf(true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        return if (antwort.status.isSuccess()) {
            try {
                // The full ticket is unwrapped from TicketAntwort.
                antwort.body<TicketAntwort>().ticket
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            // An unreadable error body falls back to an empty error answer.
            val fehler = try {
                // Non-2xx inside the else branch of the if-expression.
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // Named arguments; the throw makes the else branch of type Nothing.
            throw ApiFehler(
                code = fehler.code.ifBlank { "unbekannt" },
                text = fehler.fehler.ifBlank {
                    "Das hat nicht geklappt (Fehler ${antwort.status.value})."
                },
                status = antwort.status.value,
                rueckfrage = fehler.rueckfrage,
                feld = fehler.feld,
                kunden = fehler.kunden,
            )
        }
    }


    /** Neues Ticket anlegen. */
    suspend fun ticketAnlegen(
        kundeId: Int, titel: String, beschreibung: String,
        prioritaet: String, uebernehmen: Boolean, anfrageId: String?,
    ): TicketVoll {
        // All five keys are always sent; kundeId goes out as a number under "kunde_id".
        val body = buildJsonObject {
            put("kunde_id", kundeId)
            put("titel", titel)
            put("beschreibung", beschreibung)
            put("prioritaet", prioritaet)
            // uebernehmen is sent as a boolean in every request.
            put("uebernehmen", uebernehmen)
        }
        // POST to tickets/ with the key and an optional request id.
        val antwort = try {
            client.post("${wurzel}tickets/") {
                kopf(true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        // The error case is handled first and ends in a throw.
        if (!antwort.status.isSuccess()) {
            // Unlesbare Fehlerantwort: mit leeren Standardwerten weitermachen
            val fehlerAntwort = try {
                // Manual decoding with the explicit serializer.
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // Positional mapping of the error fields.
            throw ApiFehler(
                fehlerAntwort.code.ifBlank { "unbekannt" },
                fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                fehlerAntwort.rueckfrage,
                fehlerAntwort.feld,
                fehlerAntwort.kunden,
            )
        }
        return try {
            // After a 2xx, the created ticket is unwrapped from TicketAntwort.
            antwort.body<TicketAntwort>().ticket
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }

    /**
     * Die Kundenliste (`GET kunden/`), bei nicht leerer [suche] mit dem Parameter `suche` gefiltert.
     */
    @Throws(ApiFehler::class)
    suspend fun kunden(suche: String): Kundenliste {
        // GET kunden/ with the key.
        val antwort = try {
            client.get(wurzel + "kunden/") {
                kopf(true)
                // The filter parameter is left out for blank input, as in buchungsziele.
                if (suche.isNotBlank()) {
                    parameter("suche", suche)
                }
            }
        } catch (ex: CancellationException) {
            throw ex                              // Abbruch ist kein Fehler, der Aufrufer entscheidet
        } catch (ex: Exception) {
            // Ein Netzfehler wird kurz ausgegeben und als "keine_verbindung" gemeldet.
            println("TimeFlow24 Api: ${ex::class.simpleName}: ${ex.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }

        if (antwort.status.isSuccess()) {
            // Ein UNLESBARER Erfolgsleib ist ein Fehler der Leibdeutung,
            // NICHT "keine Verbindung" (das Netz war ja da).
            return try {
                // The type argument of body is inferred from the return type Kundenliste.
                antwort.body()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar."
                )
            }
        }

        val fehlerantwort = try {
            // Non-2xx: reified decoding of FehlerAntwort.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            FehlerAntwort()                       // kein Fehlerleib: der Sammel-Hinweis greift
        }
        // Named arguments; rueckfrage, feld and kunden pass through from the server.
        throw ApiFehler(
            code = fehlerantwort.code.ifBlank { "unbekannt" },
            text = fehlerantwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehlerantwort.rueckfrage,
            feld = fehlerantwort.feld,
            kunden = fehlerantwort.kunden
        )
    }

    /**
     * wurzel is joined to paths such as "kunden/" without a separator, so it must end with a slash.
     * For example, a root ending in "api/" gives "api/kunden/".
     */
    // Legt einen Kunden an.
    //
    // anfrageId geht, falls gesetzt, als Kopfzeile "X-Anfrage-Id" mit, damit der Server
    // Wiederholungs-Versuche derselben Anfrage erkennen kann.
    suspend fun kundeAnlegen(kunde: NeuerKunde, trotzdem: Boolean, anfrageId: String?): Kunde {
        // Every field of NeuerKunde is written under its own key.
        val koerper = buildJsonObject {
            put("firma", kunde.firma)
            put("name", kunde.name)
            put("telefon", kunde.telefon)
            put("email", kunde.email)
            put("adresse", kunde.adresse)
            put("notizen", kunde.notizen)
            // trotzdem is sent as a boolean in every request.
            put("trotzdem", trotzdem)
        }
        // POST kunden/ with the key; the request id header is added only when given.
        val antwort = try {
            client.post(wurzel + "kunden/") {
                kopf(mitSchluessel = true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(koerper)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        if (antwort.status.isSuccess()) {
            return try {
                // The created customer is unwrapped from KundeAntwort.
                antwort.body<KundeAntwort>().kunde
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 2xx, aber keine lesbare KundeAntwort.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val fehler = try {
            // Non-2xx: reified decoding of the error envelope.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // The server's kunden list from the error body is forwarded in the ApiFehler.
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }



    /**
     * Übernimmt das Ticket [nummer] für dieses Endgerät und liefert es zurück.
     * Ist [anfrageId] gesetzt, geht sie als Kopf "X-Anfrage-Id" mit.
     * Antwortet der Server mit einem Fehler, wird ein ApiFehler mit Code, Meldung,
     * Status, `rueckfrage`, Feld und Kunden aus der Fehlerantwort geworfen.
     */
    suspend fun ticketUebernehmen(nummer: String, anfrageId: String?): TicketVoll {
        // nummer is put into the path as it stands.
        val pfad = "tickets/$nummer/uebernehmen/"

        // POST with the key and a Leer body.
        val antwort: HttpResponse = try {
            client.post(wurzel + pfad) {
                kopf(mitSchluessel = true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                // Leer is serialized as the JSON body.
                setBody(Leer())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }

        if (antwort.status.isSuccess()) {
            val ticketAntwort = try {
                // The ticket must decode as TicketAntwort after a 2xx.
                antwort.body<TicketAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // Only the ticket field is returned.
            return ticketAntwort.ticket
        }

        val fehler = try {
            // Non-2xx: explicit serializer, default FehlerAntwort on failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    /** Meldet Mitarbeit an einem Ticket an und liefert das vollständige Ticket. */
    suspend fun ticketMitarbeit(nummer: String, anfrageId: String?): TicketVoll {
        // Same request shape as ticketUebernehmen, to the mitarbeit endpoint.
        val pfad = "tickets/$nummer/mitarbeit/"
        val response = try {
            // url is set inside the builder; the key and optional request id follow.
            client.post {
                url(wurzel + pfad)
                kopf(true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                // A Leer body is sent as JSON.
                setBody(Leer())
            }
        } catch (ec: CancellationException) {
            throw ec
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }
        // 2xx answers must decode as TicketAntwort.
        if (response.status.isSuccess()) {
            val antwort = try {
                response.body<TicketAntwort>()
            } catch (ec: CancellationException) {
                throw ec
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // Only the ticket is returned.
            return antwort.ticket
        }
        // Fehlerantwort lesen; ist sie unlesbar, gelten die Standardwerte.
        val fehler = try {
            // Non-2xx: reified decoding with a default on failure.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (ec: CancellationException) {
            throw ec
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Status number in the fallback text, for example "Fehler 404".
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${response.status.value})."
            },
            response.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }



    /**
     * Ticket-Status setzen. Verschickt Status und Notiz zusammen in einem Aufruf.
     * [anfrageId]: wird, falls gesetzt, als Kopfzeile X-Anfrage-Id mitgeschickt.
     * Ist die Fehlerantwort des Servers nicht lesbar, gilt eine leere FehlerAntwort.
     * @throws ApiFehler bei Netzfehler, Fehlerantwort des Servers oder unlesbarer Erfolgsantwort
     */
    suspend fun ticketStatus(
        nummer: String,
        status: String,
        notiz: String,
        anfrageId: String? = null,
    ): TicketAntwort {
        // Status and notiz go to the status endpoint of the ticket nummer.
        val pfad = "tickets/$nummer/status/"
        val antwort: HttpResponse = try {
            // The string template gives the same address as wurzel + pfad.
            client.post("$wurzel$pfad") {
                kopf(mitSchluessel = true)
                // let adds the request id only when it is not null.
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                // Both keys are always sent, even a blank notiz. Example: status "s" and notiz "n"
                // give {"status":"s","notiz":"n"}.
                setBody(buildJsonObject {
                    put("status", status)
                    put("notiz", notiz)
                })
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: " + e::class.simpleName + ": " + e.message)
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        // The error case comes first and always throws.
        if (!antwort.status.isSuccess()) {
            val fehler: FehlerAntwort = try {
                // Reified decoding of the error envelope.
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                FehlerAntwort()
            }
            // Named arguments in a different order than elsewhere; the names keep the mapping
            // correct.
            throw ApiFehler(
                code = fehler.code.ifBlank { "unbekannt" },
                text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                status = antwort.status.value,
                feld = fehler.feld,
                rueckfrage = fehler.rueckfrage,
                kunden = fehler.kunden
            )
        }
        return try {
            // Unlike ticket and ticketUebernehmen, the whole TicketAntwort is returned, not only
            // its ticket field.
            antwort.body<TicketAntwort>()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }

    /**
     * Posts a message to a ticket and returns the server's NachrichtAntwort; anKunden selects the
     * message type sent in the body.
     */
    suspend fun nachricht(
        nummer: String,
        inhalt: String,
        anKunden: Boolean,
        anfrageId: String?,
    ): NachrichtAntwort {
        // nummer is put into the path as it stands.
        val pfad = "tickets/$nummer/nachrichten/"
        val koerper =
            buildJsonObject {
                put("inhalt", inhalt)
                // true sends typ "support", false sends "intern"; no other value can be sent.
                put("typ", if (anKunden) "support" else "intern")
            }
        val antwort: HttpResponse =
            try {
                // POST with the key; the request id header is optional.
                client.post(wurzel + pfad) {
                    kopf(true)
                    if (anfrageId != null) {
                        header("X-Anfrage-Id", anfrageId)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(koerper)
                }
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                println("TimeFlow24 Api: ${error::class.simpleName}: ${error.message}")
                throw ApiFehler(
                    "keine_verbindung",
                    "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
                )
            }
        if (antwort.status.isSuccess()) {
            try {
                // The return inside the try means a decoding failure becomes "antwort_unlesbar".
                return antwort.body<NachrichtAntwort>()
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Unreadable error bodies fall back to an empty FehlerAntwort.
        val fehlerAntwort =
            try {
                // Non-2xx: explicit serializer, default on failure.
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                FehlerAntwort()
            }
        // Positional mapping of the error fields.
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }

    // MARK: Anhänge
    suspend fun fotosHochladen(
        nummer: String,
        fotos: List<Foto>,
        fuerKunden: List<Boolean>,
        beschreibung: String,
        anKunden: Boolean,
        anfrageId: String,
    ): NachrichtAntwort {
        // The upload is sent as multipart form data, not JSON.
        val response: HttpResponse = try {
            client.post {
                // nummer is put into the path as it stands.
                url("${wurzel}tickets/$nummer/anhaenge/")
                kopf(mitSchluessel = true)
                // anfrageId is not nullable here, so the header is always sent.
                header("X-Anfrage-Id", anfrageId)
                // Part order: beschreibung, typ, then for each photo one "sichtbarkeit" part
                // directly followed by its "dateien" part.
                val form = formData {
                    append("beschreibung", beschreibung)
                    // Typ "support" beim Senden an den Kunden, sonst "intern"; je Foto Sichtbarkeit "kunde"/"intern".
                    append("typ", if (anKunden) "support" else "intern")
                    // Visibility is looked up by index, and a missing entry counts as false.
                    // Example: three photos with fuerKunden [true] give "kunde", "intern",
                    // "intern".
                    fotos.forEachIndexed { i, foto ->
                        append("sichtbarkeit", if (fuerKunden.getOrElse(i) { false }) "kunde" else "intern")
                        // Each photo declares the JPEG type and its name as file name, whatever
                        // the bytes actually hold.
                        val teile = Headers.build {
                            append(HttpHeaders.ContentType, "image/jpeg")
                            append(HttpHeaders.ContentDisposition, "filename=\"${foto.name}\"")
                        }
                        // All photos share the part name "dateien", one part per photo.
                        append("dateien", foto.bytes, teile)
                    }
                }
                // No JSON content type is set; the multipart content carries its own type and
                // boundary.
                setBody(MultiPartFormDataContent(form))
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // 2xx answers must decode as NachrichtAntwort.
        if (response.status.isSuccess()) {
            try {
                return response.body<NachrichtAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Fehlerantwort lesen; ist sie nicht lesbar, gelten die leeren Vorgaben.
        val antwort = try {
            // Non-2xx: reified decoding of the error envelope.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }


    /**
     * Löscht einen Anhang eines Tickets. Eine optionale [anfrageId] wird als Kopfzeile
     * `X-Anfrage-Id` mitgesendet.
     */
    suspend fun anhangLoeschen(nummer: String, id: Int, anfrageId: String? = null): GeloeschtAntwort {
        // Deletion is a POST to a per-attachment path, with id and nummer in the path.
        val pfad = "tickets/$nummer/anhaenge/$id/loeschen/"
        // An empty JsonObject, sent as {}.
        val daten = buildJsonObject { }
        // POST with the key; the header is added only when anfrageId is given.
        val antwort = try {
            client.post(wurzel + pfad) {
                kopf(true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            // Abbruch der Koroutine weiterreichen, nicht als Verbindungsfehler melden.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                text = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                // The result is the whole GeloeschtAntwort.
                antwort.body<GeloeschtAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    text = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        // Fehlerumschlag des Servers lesen; ist er unlesbar, gelten die Vorgabewerte.
        val fehler = try {
            // Non-2xx: explicit serializer, default FehlerAntwort on failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Named arguments on fewer lines; the same mapping as elsewhere.
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value, rueckfrage = fehler.rueckfrage, feld = fehler.feld, kunden = fehler.kunden,
        )
    }

    /** Setzt die Anhang-Sichtbarkeit (intern/kunde); [anfrageId] geht als `X-Anfrage-Id`-Header mit. */
    suspend fun anhangSichtbarkeit(
        nummer: String,
        id: Int,
        fuerKunden: Boolean,
        anfrageId: String? = null,
    ): AnhangAntwort {
        // id and nummer form the path of the visibility endpoint.
        val pfad = "tickets/$nummer/anhaenge/$id/sichtbarkeit/"
        // true maps to "kunde", false to "intern", the same two words fotosHochladen uses per
        // photo.
        val wert = if (fuerKunden) "kunde" else "intern"
        // Body example: fuerKunden false gives {"sichtbarkeit":"intern"}.
        val rumpf = buildJsonObject { put("sichtbarkeit", wert) }
        // POST with the key and optional request id.
        val antwort = try {
            client.post(wurzel + pfad) {
                kopf(true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            try {
                // The return inside the try makes decoding failures "antwort_unlesbar".
                return antwort.body<AnhangAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Unlesbare Fehlerrümpfe fallen auf eine leere Fehlerantwort zurück.
        val fehler = try {
            // Non-2xx: reified decoding with a default.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    /**
     * wurzel is joined to "einstellungen/" without a separator, so it must end with "/".
     */
    // Liest die Einstellungen vom Server; der Aufruf sendet den Schluessel mit.
    suspend fun einstellungen(): EinstellungenAntwort {
        // GET with the key; the same path is used by the POST methods below.
        val antwort = try {
            client.get(wurzel + "einstellungen/") { kopf(mitSchluessel = true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        if (antwort.status.isSuccess()) {
            return try {
                // EinstellungenAntwort is decoded directly.
                antwort.body<EinstellungenAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Ist die Fehlerantwort nicht lesbar, gelten die Vorgaben von FehlerAntwort.
        val fehler = try {
            // Non-2xx: explicit serializer, default on failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Named arguments with the usual fallbacks.
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            text = fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }

    /**
     * Setzt eine Benachrichtigungs-Einstellung (`kennung`) direkt auf dem Server.
     */
    suspend fun einstellungSetzen(kennung: String, an: Boolean): EinstellungenAntwort {
        // Only the one setting is sent, nested under "benachrichtigungen". Example: kennung "k",
        // an true give {"benachrichtigungen":{"k":true}}.
        val inhalt = buildJsonObject {
            put(
                "benachrichtigungen",
                buildJsonObject { put(kennung, an) },
            )
        }
        val antwort = try {
            // POST to the same einstellungen/ path as the GET, with the key.
            client.post {
                url(wurzel + "einstellungen/")
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(inhalt)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                // The answer is the full settings object, like the GET.
                antwort.body<EinstellungenAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val fehler = try {
            // Non-2xx: explicit serializer, default on failure.
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Named arguments with the status number in the fallback text.
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            text = fehler.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }


  /**
   * Kotlin runs property initializers and init blocks in declaration order, so wurzel, format and
   * client already exist at this point; a failing require throws IllegalArgumentException from the
   * constructor.
   */
  init {
    // Die Pfade unten werden direkt an wurzel angehaengt; ohne abschliessendes "/" ergaebe
    // ".../api" + "einstellungen/" so ".../apieinstellungen/" statt ".../api/einstellungen/"
    require(wurzel.endsWith("/")) { "base muss auf / enden" }
  }

  /** Speichert die Kundenwahl: alle Kunden oder nur die in [auswahl]. */
  suspend fun kundenwahlSetzen(alle: Boolean, auswahl: List<Int>): EinstellungenAntwort {
    // Same endpoint as einstellungen and einstellungSetzen, with a different top-level key.
    val pfad = "einstellungen/"
    val inhalt = buildJsonObject {
      put("kunden", buildJsonObject {
        put("alle", alle)
        // auswahl is always sent, even when alle is true; an empty list becomes []. Example: alle
        // false and auswahl [4, 9] give {"kunden":{"alle":false,"auswahl":[4,9]}}.
        put("auswahl", JsonArray(auswahl.map { JsonPrimitive(it) }))
      })
    }
    // POST with the key and no request id.
    val response: HttpResponse = try {
      client.post(wurzel + pfad) {
        kopf(true)
        contentType(ContentType.Application.Json)
        setBody(inhalt)
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
      throw ApiFehler(
        "keine_verbindung",
        "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
      )
    }
    if (response.status.isSuccess()) {
      return try {
        // The full settings object is returned.
        response.body<EinstellungenAntwort>()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
      }
    }
    // Fehlerantwort lesen; ist sie unlesbar, gelten die Standardwerte
    val antwort = try {
      // Non-2xx: explicit serializer, default on failure.
      format.decodeFromString(FehlerAntwort.serializer(), response.bodyAsText())
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      FehlerAntwort()
    }
    // Positional mapping of the error fields.
    throw ApiFehler(
      antwort.code.ifBlank { "unbekannt" },
      antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
      response.status.value,
      antwort.rueckfrage,
      antwort.feld,
      antwort.kunden,
    )
  }

    /**
     * Loads the event list, optionally only the events after seit; the value of seit is passed
     * through without any format check.
     */
    suspend fun ereignisse(seit: String? = null): Ereignisliste {
        val antwort = try {
            client.get(wurzel + "ereignisse/") {
                kopf(mitSchluessel = true)
                // null leaves the parameter out, while any non-null value, a blank one too, is
                // sent.
                if (seit != null) parameter("seit", seit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Grund des Verbindungsfehlers ausgeben, bevor er in ApiFehler aufgeht.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                // Ereignisliste is decoded directly.
                antwort.body<Ereignisliste>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val body = try {
            // Non-2xx: reified decoding of the error envelope.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Named arguments with the usual fallbacks.
        throw ApiFehler(
            code = body.code.ifBlank { "unbekannt" },
            text = body.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = body.rueckfrage,
            feld = body.feld,
            kunden = body.kunden,
        )
    }

    /**
     * Registers a push token with the server; the method returns nothing, but the success body
     * must still be a map of booleans.
     */
    suspend fun pushToken(token: String, dienst: String) {
        val koerper = buildJsonObject {
            put("token", token)
            // dienst is sent under the key "plattform".
            put("plattform", dienst)
        }
        // Any failure while sending counts as a missing connection.
        val antwort: HttpResponse = try {
            // POST with the key and no request id.
            client.post(wurzel + "push-token/") {
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(koerper)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            try {
                // Shape check only, as in abmelden: a non-boolean value in the answer fails the
                // call.
                antwort.body<Map<String, Boolean>>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // Unit return after the check.
            return
        }
        // An unreadable error body falls back to an empty error answer.
        val fehlerAntwort = try {
            // Non-2xx: reified decoding with a default.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }


    /**
     * Schickt die „gelesen"-Meldung für die Korrektur [id] an
     * `korrekturen/{id}/gelesen/`.
     *
     * Ohne Netz bzw. bei Ablehnung des Servers kommt eine [ApiFehler]-Ausnahme
     * mit einer deutschen Meldung.
     */
    suspend fun korrekturGelesen(id: Int) {
        // id goes into the path as a number; the body is a Leer instance.
        val antwort: HttpResponse = try {
            client.post("${wurzel}korrekturen/$id/gelesen/") {
                kopf(true); contentType(ContentType.Application.Json); setBody(Leer())
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // On 2xx the method ends after the shape check; on any other status the else branch
        // throws.
        if (antwort.status.isSuccess()) {
            // Die Antwort wird nur auf Lesbarkeit geprüft, ihr Inhalt wird nicht gebraucht.
            try { antwort.body<Map<String, Boolean>>() } catch (e: CancellationException) { throw e } catch (_: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.") }
        } else {
            // Same envelope decoding as the other methods, written on one line.
            val fehler = try { format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText()) } catch (e: CancellationException) { throw e } catch (_: Exception) { FehlerAntwort() }
            // Positional mapping: code, text, status, rueckfrage, feld, kunden.
            throw ApiFehler(fehler.code.ifBlank { "unbekannt" },
                fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value, fehler.rueckfrage, fehler.feld, fehler.kunden)
        }
    }


    /**
     * Adds the common headers to a request builder; every method except appversion calls it before
     * setting the body.
     */
    private fun HttpRequestBuilder.kopf(mitSchluessel: Boolean) {
        // AGENT carries the app's version name.
        header(HttpHeaders.UserAgent, AGENT)
        // schluessel is invoked on each call, so the current key is used; when it returns null,
        // the request is sent anyway without Authorization. A key k gives the header value "Bearer
        // k".
        if (mitSchluessel) schluessel()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
        // The JSON Accept header is added explicitly on each request.
        header("Accept", "application/json")
    }

    /**
     * Versionsauskunft: der Pfad hängt an der Server-Wurzel ohne "api/mobil/v1/", und die
     * Anfrage geht ohne [kopf], also ohne API-Schlüssel.
     */
    suspend fun appversion(pfad: String): Appversion = try {
        // removeSuffix strips the versioned part again. Example: basisUrl "x/" gives wurzel
        // "x/api/mobil/v1/", so pfad "v" is requested at "x/v". No kopf headers are set.
        val roh = client.get(wurzel.removeSuffix("api/mobil/v1/") + pfad)
        // The body stays inside the outer try, so exceptions there are sorted by the clauses at
        // the end.
        if (roh.status.isSuccess()) {
            try {
                // The type argument of body is inferred as Appversion from the expression's type.
                roh.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val antwort = try {
                // Non-2xx: explicit serializer, default on failure.
                format.decodeFromString(FehlerAntwort.serializer(), roh.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                FehlerAntwort()
            }
            // This ApiFehler is caught by the first outer clause and rethrown as it is.
            throw ApiFehler(
                antwort.code.ifBlank { "unbekannt" },
                antwort.fehler.ifBlank {
                    "Das hat nicht geklappt (Fehler ${roh.status.value})."
                },
                roh.status.value,
                antwort.rueckfrage,
                antwort.feld,
                antwort.kunden,
            )
        }
    } catch (e: ApiFehler) {
        // Must come before the generic clause, or server errors would turn into
        // "keine_verbindung".
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        // Only exceptions that are neither ApiFehler nor cancellation reach this point, mostly
        // from the send.
        println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
        throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.")
    }

    /**
     * Writes the target keys of a Buchungsziel into a JSON body under construction; used by
     * timerStartRumpf and zeitRumpf.
     */
    private fun JsonObjectBuilder.zielEintragen(ziel: Buchungsziel) {
        // Only present targets are written. Example: a ticket with nummer "T1" and no projekt give
        // only "ticket":"T1"; with both set, both keys are written.
        ziel.ticket?.let { put("ticket", it.nummer) }    // was es nicht gibt, steht nicht im Paket
        // The project is sent by id under "projekt_id".
        ziel.projekt?.let { put("projekt_id", it.id) }
    }

    /**
     * Generic GET helper: reified A lets body decode into the caller's type, and zusatz customizes
     * the request.
     */
    private suspend inline fun <reified A> holen(
        pfad: String,
        zusatz: HttpRequestBuilder.() -> Unit = {},
    ): A {
        val roh = try {
            client.get(wurzel + pfad) {
                kopf(true)
                // zusatz runs after kopf, so it can add parameters or further headers to the
                // prepared request.
                zusatz()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.")
        }
        if (roh.status.isSuccess()) {
            return try {
                // A is reified, so the decoding target is known at the call site.
                roh.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            // Non-2xx: explicit serializer, default on failure.
            format.decodeFromString(FehlerAntwort.serializer(), roh.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${roh.status.value})."
            },
            roh.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }

    // Sends a JSON POST request to the server and reads the answer as A;
    // failures and error replies become ApiFehler.
    private suspend inline fun <reified R, reified A> senden(
        pfad: String,
        rumpf: R,
        mitSchluessel: Boolean = true,
        anfrageId: String? = null,
    ): A {
        val response = try {
            // mitSchluessel defaults to true; passing false sends no Authorization, as anmelden
            // does.
            client.post(wurzel + pfad) {
                kopf(mitSchluessel)
                // let adds the request id only when it is not null.
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                // Reified R gives setBody the type information the JSON converter needs.
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (response.status.isSuccess()) {
            try {
                // The return inside the try turns decoding failures into "antwort_unlesbar".
                return response.body<A>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            // Non-2xx: reified decoding with a default.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping of the error fields.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }


    // Runs a prepared request and reads the answer as A;
    // failures and error replies become ApiFehler.
    private suspend inline fun <reified A> ausfuehren(anfrage: () -> HttpResponse): A {
        val response = try {
            // Because the function is inline, anfrage is inlined at the call site and may call
            // suspending functions such as client.get.
            anfrage()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // From here on the flow matches senden: decode A on 2xx, otherwise read the error
        // envelope.
        if (response.status.isSuccess()) {
            try {
                return response.body<A>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            // Non-2xx: reified decoding with a default FehlerAntwort on failure.
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Positional mapping: code, text, status, rueckfrage, feld, kunden.
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }
}

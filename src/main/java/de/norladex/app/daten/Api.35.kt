package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.accept
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.put

/**
 * Zugriff auf die Mobil-API. Pfade sind relativ zu [wurzel], Schlüssel in snake_case.
 */
actual class Api(private val wurzel: String, private val schluessel: () -> String?) {

    private val format = Json {
        ignoreUnknownKeys = true     // darf später dazulernen, ohne dass die Alt-App bricht
        // Fields left at their default values are not sent.
        encodeDefaults = false
        explicitNulls = false        // optionale Felder entfallen
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(format, contentType = ContentType.Application.Json) }
        defaultRequest {
            contentType(ContentType.Application.Json)
            accept(ContentType.Application.Json)
        }
    }

    private fun HttpRequestBuilder.kopf(mitSchluessel: Boolean) {
        header(HttpHeaders.UserAgent, AGENT)
        // The key is read on every request; when it is null, no Authorization header is sent.
        if (mitSchluessel) schluessel()?.let { header(HttpHeaders.Authorization, "Bearer $it") }
    }

    /**
     * Versionsauskunft: der Pfad hängt an der Server-Wurzel ohne "api/mobil/v1/", und die
     * Anfrage geht ohne [kopf], also ohne API-Schlüssel.
     */
    actual suspend fun appversion(pfad: String): Appversion = try {
        // Only an exact trailing "api/mobil/v1/" is removed; any other root is kept whole and pfad
        // is appended to it.
        val roh = client.get(wurzel.removeSuffix("api/mobil/v1/") + pfad)
        if (roh.status.isSuccess()) {
            try {
                roh.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val antwort = try {
                format.decodeFromString(FehlerAntwort.serializer(), roh.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // An unreadable error body falls back to the defaults, so blank fields get the
                // substitutes below, e.g. a 503 gives "unbekannt" and "(Fehler 503)".
                FehlerAntwort()
            }
            val code = antwort.code.ifBlank { "unbekannt" }
            val text = antwort.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${roh.status.value})."
            }
            throw ApiFehler(
                code,
                text,
                roh.status.value,
                antwort.rueckfrage,
                antwort.feld,
                antwort.kunden,
            )
        }
    } catch (e: ApiFehler) {
        // ApiFehler from the inner branches must pass through unchanged; otherwise the catch-all
        // below would turn every server error into "keine_verbindung".
        throw e
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        println("Zeitkonto Api: ${e::class.simpleName}: ${e.message}")
        throw ApiFehler("keine_verbindung", "Keine Verbindung zu Zeitkonto. Bitte Netz pr\u00fcfen und erneut versuchen.")
    }

    private fun JsonObjectBuilder.zielEintragen(ziel: Buchungsziel) {
        ziel.ticket?.let { put("ticket", it.nummer) }    // was es nicht gibt, steht nicht im Paket
        ziel.projekt?.let { put("projekt_id", it.id) }
    }

    /**
     * The function is inline with a reified type so that body() knows A at the call site.
     */
    private suspend inline fun <reified A> holen(
        pfad: String,
        zusatz: HttpRequestBuilder.() -> Unit = {},
    ): A {
        // Only the request itself is wrapped here, so a decoding failure reports
        // "antwort_unlesbar" and not a lost connection.
        val roh = try {
            client.get(wurzel + pfad) {
                kopf(true)
                zusatz()
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("Zeitkonto Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu Zeitkonto. Bitte Netz pr\u00fcfen und erneut versuchen.")
        }
        if (roh.status.isSuccess()) {
            return try {
                roh.body()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            format.decodeFromString(FehlerAntwort.serializer(), roh.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            FehlerAntwort()
        }
        val code = antwort.code.ifBlank { "unbekannt" }
        val text = antwort.fehler.ifBlank {
            "Das hat nicht geklappt (Fehler ${roh.status.value})."
        }
        throw ApiFehler(
            code,
            text,
            roh.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }
}

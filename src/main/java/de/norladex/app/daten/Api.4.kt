package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class Api(wurzel: String, timeoutMs: Long) {
    /**
     * Ensure one trailing slash so "api" plus "abmelden/" becomes "api/abmelden/".
     */
    private val wurzel = if (wurzel.endsWith("/")) wurzel else "$wurzel/"
    private val format = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val client = HttpClient {
        install(ContentNegotiation) { json(format) }
        install(HttpTimeout) { requestTimeoutMillis = timeoutMs; connectTimeoutMillis = timeoutMs }
    }

    suspend fun abmelden() {
        val antwort = try {
            client.post("${wurzel}abmelden/") {
                kopf(true); contentType(ContentType.Application.Json); setBody(Leer())
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation first so a cancelled coroutine stays cancelled instead of being
            // reported as a connection error.
            throw e
        } catch (e: Exception) {
            println("Taktwerk Api: ${e::class.simpleName}: ${e.message}")
            // Any transport failure, timeouts included, becomes status 0, since no HTTP status was
            // received.
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Taktwerk. Bitte Netz pr\u00fcfen und erneut versuchen.",
                0,
            )
        }
        if (antwort.status.isSuccess()) {
            // The body is decoded only to check that it is readable JSON; the map itself is
            // discarded.
            try { antwort.body<Map<String, Boolean>>() } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.", 0)
            }
            return
        }
        // Unlesbarer Fehlerkörper: leere Fehlerantwort, dann greifen die Ersatztexte.
        val f = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) { FehlerAntwort() }
        // Blank fields fall back, e.g. a 500 yields code "unbekannt".
        throw ApiFehler(
            f.code.orEmpty().ifBlank { "unbekannt" },
            f.fehler.orEmpty().ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            f.rueckfrage,
            f.feld,
            f.kunden,
        )
    }
}

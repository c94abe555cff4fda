package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

//  Der Draht zum Backend.

class Api(
    basisUrl: String,
    netz: HttpClientEngine? = null,   // null = Standard-Motor
    private val schluessel: () -> String?,
) {
    private val wurzel = basisUrl.trimEnd('/') + "/api/mobil/v1/"
    /**
     * Unknown server fields are ignored, so extra keys in a response do not make decoding fail.
     */
    private val format = Json { ignoreUnknownKeys = true; explicitNulls = false }

    private val einstellung: HttpClientConfig<*>.() -> Unit = {
        expectSuccess = false // wir werten unseren Umschlag selbst aus.
        install(ContentNegotiation) { json(format) }
        install(HttpTimeout) {
            connectTimeoutMillis = 10_000
            // This limit covers the whole request including the body, not just the connection.
            requestTimeoutMillis = 90_000
        }
    }

    private val client: HttpClient =
        if (netz != null) HttpClient(netz, einstellung) else HttpClient(einstellung)

    /** Gruß – GET ohne Schlüssel. */
    suspend fun gruss(): Gruss {
        val antwort = try {
            client.get(wurzel + "gruss/") { kopf(mitSchluessel = false) }
        } catch (e: CancellationException) {
            // Cancellation is passed on unchanged so a cancelled coroutine is not reported as a
            // missing connection.
            throw e
        } catch (e: Exception) {
            // Der Mensch bekommt eine verständliche Meldung, der technische Grund landet nur im Log.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        return if (antwort.status.isSuccess()) {
            try {
                antwort.body<GrussAntwort>().gruss
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val body = try {
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                // An unreadable error body falls back to an empty FehlerAntwort, so the caller
                // still gets the HTTP status and a generic message.
                FehlerAntwort()
            }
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

}

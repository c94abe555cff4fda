package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    suspend fun nachricht(
        nummer: String,
        inhalt: String,
        anKunden: Boolean,
        anfrageId: String?,
    ): NachrichtAntwort {
        // Appended directly to wurzel, so wurzel must end with "/".
        val pfad = "tickets/$nummer/nachrichten/"
        val koerper =
            buildJsonObject {
                put("inhalt", inhalt)
                // Messages to the customer are typed "support"; all others stay "intern".
                put("typ", if (anKunden) "support" else "intern")
            }
        val antwort: HttpResponse =
            try {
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
                // Only transport failures land here; the thrown ApiFehler then carries no HTTP
                // status.
                println("Taktwerk Api: ${error::class.simpleName}: ${error.message}")
                throw ApiFehler(
                    "keine_verbindung",
                    "Keine Verbindung zu Taktwerk. Bitte Netz pr\u00fcfen und erneut versuchen.",
                )
            }
        // Only 2xx responses are decoded as NachrichtAntwort; a body that fails to decode becomes
        // "antwort_unlesbar".
        if (antwort.status.isSuccess()) {
            try {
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
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (error: CancellationException) {
                throw error
            } catch (error: Exception) {
                FehlerAntwort()
            }
        // Blank fields get defaults, e.g. an empty 404 body yields code "unbekannt" and "Fehler
        // 404".
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }
}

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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /**
     * Sendet [rumpf] per POST an [pfad] und liefert den Timer-Stand aus der Antwort.
     * Netzfehler, unlesbare Antworten und Fehlerstatus werden als [ApiFehler] geworfen.
     */
    suspend fun timerNachtragen(pfad: String, rumpf: JsonObject, anfrageId: String?): TimerStand? {
        val antwort: HttpResponse =
            try {
                // Plain concatenation, so wurzel and pfad must already join with exactly one
                // slash.
                client.post(wurzel + pfad) {
                    kopf(true)
                    if (anfrageId != null) {
                        header("X-Anfrage-Id", anfrageId)
                    }
                    contentType(ContentType.Application.Json)
                    setBody(rumpf)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown before the general catch so a cancelled coroutine stops
                // instead of surfacing as a connection error.
                throw e
            } catch (e: Exception) {
                // The cause is only printed; the thrown ApiFehler carries a fixed code and
                // message.
                println("Stundenwerk Api: ${e::class.simpleName}: ${e.message}")
                throw ApiFehler(
                    "keine_verbindung",
                    "Keine Verbindung zu Stundenwerk. Bitte Netz pr\u00fcfen und erneut versuchen.",
                )
            }

        if (antwort.status.isSuccess()) {
            val timerAntwort =
                try {
                    antwort.body<TimerAntwort>()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
                }
            // A successful response may still yield no timer.
            return timerAntwort.timer
        }

        // Fehlerrumpf lesen; ist er nicht lesbar, mit leeren Angaben weiter
        val fehlerAntwort =
            try {
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A blank FehlerAntwort is filled in below: a 503 with unreadable body becomes
                // code "unbekannt" and "(Fehler 503)".
                FehlerAntwort()
            }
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

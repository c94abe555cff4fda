package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /**
     * Returns normally only on a 2xx status with a readable body; every other outcome throws
     * ApiFehler.
     */
    suspend fun timerAbbrechen() {
        val pfad = "timer/abbrechen/"
        val leer = Leer()
        val lauf: HttpResponse = try {
            client.post {
                method = HttpMethod.Post
                url(wurzel + pfad)
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(leer)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine stops instead of being reported as
            // a lost connection.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (lauf.status.isSuccess()) {
            try {
                // The body is decoded only to confirm it is readable; the TimerAntwort itself is
                // discarded.
                lauf.body<TimerAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return
        }

        // An unreadable error body falls back to an empty FehlerAntwort.
        val antwort: FehlerAntwort = try {
            format.decodeFromString<FehlerAntwort>(lauf.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }

        // A blank code or message falls back to a default, so a 404 with an empty body yields
        // "unbekannt" and "Fehler 404".
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${lauf.status.value})." },
            lauf.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /** Bestätigt die Anmeldung mit dem Code. */
    suspend fun zweiFaktor(marke: String, code: String): AnmeldeAntwort {
        val pfad = "zwei-faktor/"
        val daten = CodeDaten(marke, code)
        val response: HttpResponse = try {
            client.post(wurzel + pfad) {
                kopf(false)
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of being reported
            // as a missing connection.
            throw e
        } catch (e: Exception) {
            // Any other failure before a reply arrives is logged and reported as
            // "keine_verbindung".
            println("TimeFlow24 Api: " + e::class.simpleName + ": " + e.message)
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }

        if (response.status.isSuccess()) {
            try {
                // A 2xx reply whose body cannot be decoded becomes "antwort_unlesbar" rather than
                // a connection error.
                return response.body<AnmeldeAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        // An unreadable error body falls back to an empty error answer.
        val antwort = try {
            format.decodeFromString(FehlerAntwort.serializer(), response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }

        // A blank code becomes "unbekannt" and a blank message names the HTTP status, e.g. a 503
        // reply without text reads "Fehler 503".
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

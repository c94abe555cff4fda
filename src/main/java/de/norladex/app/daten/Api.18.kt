package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

// Fetches a ticket by number, turns connection, body and error-response failures into ApiFehler,
// and returns the ticket.
//
// Members used here, declared elsewhere in this class:
//   private fun HttpRequestBuilder.kopf(mitSchluessel: Boolean)
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /** Holt ein Ticket anhand seiner Nummer; jeder Fehler wird zu einem ApiFehler. */
    suspend fun ticket(nummer: String): TicketVoll {
        val pfad = "tickets/${nummer}/"
        val antwort: HttpResponse = try {
            client.get(wurzel + pfad) { kopf(true) }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation keeps propagating instead of being reported
            // as a connection failure. The later catches do the same.
            throw e
        } catch (e: Exception) {
            // The cause is only printed here. The thrown ApiFehler holds no reference to it.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // Only 2xx responses are decoded as TicketAntwort. Every other status ends in an
        // ApiFehler.
        return if (antwort.status.isSuccess()) {
            try {
                antwort.body<TicketAntwort>().ticket
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            // An unreadable error body falls back to an empty error answer.
            val fehler = try {
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // Blank fields get defaults, so a 404 with an unreadable body yields code "unbekannt"
            // and "Das hat nicht geklappt (Fehler 404)."
            throw ApiFehler(
                code = fehler.code.ifBlank { "unbekannt" },
                fehler = fehler.fehler.ifBlank {
                    "Das hat nicht geklappt (Fehler ${antwort.status.value})."
                },
                status = antwort.status.value,
                rueckfrage = fehler.rueckfrage,
                feld = fehler.feld,
                kunden = fehler.kunden,
            )
        }
    }

}

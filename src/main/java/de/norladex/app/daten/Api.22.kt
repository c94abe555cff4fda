package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import java.util.concurrent.CancellationException

class Api(private val wurzel: String = "https://api.example/fa/") {

    /**
     * Unknown server fields are skipped, and null or unknown enum values take the property
     * default. Default-valued fields are left out of request bodies.
     */
    private val format = Json {
        ignoreUnknownKeys = true
        encodeDefaults = false
        coerceInputValues = true
    }

    private val client = HttpClient {
        install(ContentNegotiation) { json(format) }
    }

    /**
     * Übernimmt das Ticket [nummer] für dieses Endgerät und liefert es zurück.
     * Ist [anfrageId] gesetzt, geht sie als Kopf "X-Anfrage-Id" mit.
     * Antwortet der Server mit einem Fehler, wird ein ApiFehler mit Code, Meldung,
     * Status, `rueckfrage`, Feld und Kunden aus der Fehlerantwort geworfen.
     */
    suspend fun ticketUebernehmen(nummer: String, anfrageId: String?): TicketVoll {
        val pfad = "tickets/$nummer/uebernehmen/"
        val inhalt = Leer()

        val antwort: HttpResponse = try {
            client.post(wurzel + pfad) {
                kopf(mitSchluessel = true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(inhalt)
            }
        } catch (e: CancellationException) {
            // Rethrow cancellation unchanged; otherwise a cancelled coroutine would surface as a
            // "keine_verbindung" error.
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
                antwort.body<TicketAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A success status with an undecodable body gets its own code, distinct from a
                // network failure.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return ticketAntwort.ticket
        }

        val fehler = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unreadable error body falls back to FehlerAntwort(), so the status code still
            // reaches the caller.
            FehlerAntwort()
        }
        // Blank code and message are replaced, so a body such as an empty 503 page still yields
        // code "unbekannt" and "Das hat nicht geklappt (Fehler 503)."
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }
}

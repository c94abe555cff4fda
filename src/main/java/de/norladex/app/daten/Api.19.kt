package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * wurzel is prefixed directly to "tickets/", so it must end with a slash.
 */
class Api(
    private val wurzel: String,
    private val client: HttpClient,
    private val format: Json,
) {
    /** Neues Ticket anlegen. */
    suspend fun ticketAnlegen(
        kundeId: Int, titel: String, beschreibung: String,
        prioritaet: String, uebernehmen: Boolean, anfrageId: String?,
    ): TicketVoll {
        val body = buildJsonObject {
            put("kunde_id", kundeId)
            put("titel", titel)
            put("beschreibung", beschreibung)
            put("prioritaet", prioritaet)
            put("uebernehmen", uebernehmen)
        }
        val antwort = try {
            client.post("${wurzel}tickets/") {
                kopf(this, true)
                // A null anfrageId omits the header entirely.
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (e: CancellationException) {
            // Rethrown ahead of the generic catch so coroutine cancellation propagates instead of
            // being reported as a connection error.
            throw e
        } catch (e: Exception) {
            // Every request failure becomes keine_verbindung; only this log line keeps the
            // original exception type and message.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (!antwort.status.isSuccess()) {
            // Unlesbare Fehlerantwort: mit leeren Standardwerten weitermachen
            val fehlerAntwort = try {
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // A blank code falls back to "unbekannt". A blank message falls back to a text with
            // the HTTP status, e.g. "Fehler 500".
            throw ApiFehler(
                fehlerAntwort.code.ifBlank { "unbekannt" },
                fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                fehlerAntwort.rueckfrage,
                fehlerAntwort.feld,
                fehlerAntwort.kunden,
            )
        }
        // A success status with an unreadable body becomes antwort_unlesbar, not a connection
        // error.
        return try {
            antwort.body<TicketAntwort>().ticket
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }
}

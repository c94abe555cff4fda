package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json

/**
 * Paths are appended to wurzel without a separator, so wurzel must end with "/".
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /** Meldet Mitarbeit an einem Ticket an und liefert das vollständige Ticket. */
    suspend fun ticketMitarbeit(nummer: String, anfrageId: String?): TicketVoll {
        val pfad = "tickets/$nummer/mitarbeit/"
        val leer = Leer()
        val response = try {
            client.post {
                method = HttpMethod.Post
                url(wurzel + pfad)
                kopf(this, true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                // An empty object is still sent as a JSON body, matching the declared content
                // type.
                setBody(leer)
            }
        } catch (ec: CancellationException) {
            // Cancellation must be rethrown before the general catch, otherwise a cancelled
            // coroutine would be reported as "keine_verbindung" instead of stopping.
            throw ec
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }
        if (response.status.isSuccess()) {
            val antwort = try {
                response.body<TicketAntwort>()
            } catch (ec: CancellationException) {
                throw ec
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return antwort.ticket
        }
        // Fehlerantwort lesen; ist sie unlesbar, gelten die Standardwerte.
        val dto = try {
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (ec: CancellationException) {
            throw ec
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields fall back: an empty code becomes "unbekannt", and an empty message names
        // the HTTP status, e.g. "Fehler 409".
        throw ApiFehler(
            dto.code.ifBlank { "unbekannt" },
            dto.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${response.status.value})."
            },
            response.status.value,
            dto.rueckfrage,
            dto.feld,
            dto.kunden,
        )
    }

}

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
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import java.util.concurrent.CancellationException

/**
 * HTTP-Zugriff auf die Server-API.
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /** Setzt die Anhang-Sichtbarkeit (intern/kunde); [anfrageId] geht als `X-Anfrage-Id`-Header mit. */
    suspend fun anhangSichtbarkeit(
        nummer: String,
        id: Int,
        fuerKunden: Boolean,
        anfrageId: String? = null,
    ): AnhangAntwort {
        val pfad = "tickets/$nummer/anhaenge/$id/sichtbarkeit/"
        val wert = if (fuerKunden) "kunde" else "intern"
        // Sends {"sichtbarkeit":"kunde"} or {"sichtbarkeit":"intern"}.
        val rumpf = buildJsonObject { put("sichtbarkeit", wert) }
        val antwort = try {
            client.post(wurzel + pfad) {
                kopf(true)
                // The header is left out entirely when no request id is given.
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            // Cancellation must be rethrown before the general Exception catch, or a cancelled
            // coroutine would surface as a connection error.
            throw e
        } catch (e: Exception) {
            // Any failure while sending becomes "keine_verbindung"; only this log line keeps the
            // real cause.
            println("Taktwerk Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Taktwerk. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            try {
                return antwort.body<AnhangAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that does not decode as AnhangAntwort raises "antwort_unlesbar"
                // instead of returning.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Unlesbare Fehlerrümpfe fallen auf eine leere Fehlerantwort zurück.
        val fehler = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields get fallbacks: a 404 with an unreadable body yields code "unbekannt" and "…
        // (Fehler 404).".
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

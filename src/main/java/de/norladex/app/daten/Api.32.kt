package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /**
     * Every failure, whether network, unreadable body or non-2xx status, surfaces as ApiFehler;
     * only coroutine cancellation passes through unchanged.
     */
    suspend fun ereignisse(seit: String?): Ereignisliste {
        val antwort = try {
            client.get(wurzel + "ereignisse/") {
                kopf(mitSchluessel = true)
                if (seit != null) parameter("seit", seit)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Grund des Verbindungsfehlers ausgeben, bevor er in ApiFehler aufgeht.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<Ereignisliste>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val body = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unreadable error body falls back to a default FehlerAntwort, so the status-based
            // defaults below still apply.
            FehlerAntwort()
        }
        // For example, status 503 with a blank fehler gives "Das hat nicht geklappt (Fehler 503)."
        throw ApiFehler(
            code = body.code.ifBlank { "unbekannt" },
            meldung = body.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = body.rueckfrage,
            feld = body.feld,
            kunden = body.kunden,
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json

/**
 * Zugriff auf die Server-Schnittstelle unterhalb der Wurzel [wurzel].
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /**
     * Sendet eine Pause an `timer/pause/` und liefert den neuen Timer-Stand.
     * Fehlerantworten des Servers werden als [ApiFehler] geworfen.
     */
    suspend fun timerPause(): TimerStand {
        val nutzlast = Leer()
        return try {
            val antwort = client.post(wurzel + "timer/pause/") {
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(nutzlast)
            }
            if (antwort.status.isSuccess()) {
                try {
                    antwort.body<TimerAntwort>().timer
                } catch (e: CancellationException) {
                    // Rethrow cancellation so that cancelling the coroutine is never reported as
                    // an unreadable response.
                    throw e
                } catch (e: Exception) {
                    throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
                }
            } else {
                val fehl: FehlerAntwort = try {
                    antwort.bodyAsText()
                        .let { format.decodeFromString(FehlerAntwort.serializer(), it) }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Unlesbarer Fehlertext: mit leerer FehlerAntwort weitermachen.
                    FehlerAntwort()
                }
                // Blank fields get fallbacks, e.g. an empty body with status 503 gives code
                // "unbekannt" and the message "…(Fehler 503)."
                throw ApiFehler(
                    code = fehl.code.ifBlank { "unbekannt" },
                    fehler = fehl.fehler.ifBlank {
                        "Das hat nicht geklappt (Fehler ${antwort.status.value})."
                    },
                    status = antwort.status.value,
                    rueckfrage = fehl.rueckfrage,
                    feld = fehl.feld,
                    kunden = fehl.kunden,
                )
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate rather than become "keine_verbindung".
            throw e
        } catch (e: ApiFehler) {
            // Rethrow unchanged so server errors thrown above aren't relabelled as connection
            // failures by the catch below.
            throw e
        } catch (e: Exception) {
            // Any other failure, such as a network error, is logged and then reported as no
            // connection.
            println("Zeitkonto Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Zeitkonto. Bitte Netz prüfen und erneut versuchen.",
            )
        }
    }
}

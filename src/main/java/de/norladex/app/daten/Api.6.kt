package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Zugriff auf die TimeFlow24-API. Ein Fehler von der Gegenseite landet als
 * lesbarer [ApiFehler], kein roher Server-Text in der Oberfläche.
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /** Lädt den aktuellen Timerstand (GET `timer/`, mit Schlüssel). */
    suspend fun timer(): TimerStand {
        val antwort = try {
            // The path is appended as is, so wurzel must end with a slash.
            client.get(wurzel + "timer/") {
                kopf(mitSchluessel = true)
            }
        } catch (cancel: CancellationException) {
            // Cancellation is rethrown first so a cancelled coroutine stops instead of being
            // reported as a connection error. The same applies at each catch below.
            throw cancel
        } catch (e: Exception) {
            // Keine Antwort vom Server, etwa ohne Netzverbindung.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // The status is checked before decoding, so an error body is never parsed as TimerAntwort.
        if (!antwort.status.isSuccess()) {
            // Antwort ja, doch Fehler: ihn lesbar machen statt Rohtext.
            val zeile = try {
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (cancel: CancellationException) {
                throw cancel
            } catch (_: Exception) {
                FehlerAntwort()
            }
            // Blank fields get fallbacks. A 503 with blank fehler and code yields "unbekannt" and
            // "Das hat nicht geklappt (Fehler 503)."
            throw ApiFehler(
                zeile.code.ifBlank { "unbekannt" },
                zeile.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                zeile.rueckfrage,
                zeile.feld,
                zeile.kunden,
            )
        }
        val stand = try {
            antwort.body<TimerAntwort>()
        } catch (cancel: CancellationException) {
            throw cancel
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
        return stand.timer
    }
}

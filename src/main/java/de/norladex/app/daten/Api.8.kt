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

import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Spricht das Backend an.
 *
 * Kommt der Server nicht durch, oder antwortet er nicht, kommt ein [ApiFehler] mit deutschem Satz heraus.
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /**
     * Lässt eine angehaltene Zeit weiterlaufen. Antwortet mit dem frischen Timer-Stand.
     */
    suspend fun timerFortsetzen(): TimerStand {
        val leer = Leer()
        // Each try catches CancellationException first. It is itself an Exception, so otherwise
        // the general catch would turn a cancelled coroutine into a connection error.
        val resp = try {
            client.post("${wurzel}timer/fortsetzen/") {
                kopf(true)
                // Immer JSON senden (auch leeren Objekt-Körper).
                contentType(ContentType.Application.Json)
                setBody(leer)
            }
        } catch (e: CancellationException) {
            throw e // Aufhören ist kein Fehler, den man dem Nutzer zeigt
        } catch (e: Exception) {
            println("Stundenzettel Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Stundenzettel. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        // Any 2xx status counts as success. Every other status goes to the error path below.
        if (resp.status.isSuccess()) {
            return try {
                resp.body<TimerAntwort>().timer
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A success status with an unreadable body gets its own code, so it stays apart
                // from keine_verbindung.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        // Fehler vom Server: code und fehler lesen, falls möglich. Schlägt schon das Lesen der
        // Antwort fehl, gilt eine leere Fehlerantwort mit Ersatztexten.
        val fehler = try {
            format.decodeFromString<FehlerAntwort>(resp.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields are replaced. For example, status 503 with a blank fehler gives "Das hat
        // nicht geklappt (Fehler 503)."
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${resp.status.value})." },
            resp.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }
}

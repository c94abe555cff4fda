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
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject

/**
 * HTTP-Zugriff auf die TimeFlow24-Server-API.
 *
 * Fehler werden zu [ApiFehler] normalisiert: ein vom Server gemeldeter Fehler behält seinen Code,
 * ein Verbindungsabbruch wird als `keine_verbindung`-[ApiFehler] gemeldet.
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /**
     * Löscht einen Anhang eines Tickets. Eine optionale [anfrageId] wird als Kopfzeile
     * `X-Anfrage-Id` mitgesendet.
     */
    suspend fun anhangLoeschen(nummer: String, id: Int, anfrageId: String? = null): GeloeschtAntwort {
        val pfad = "tickets/$nummer/anhaenge/$id/loeschen/"
        // The request body is always an empty JSON object.
        val daten = buildJsonObject { }
        val antwort = try {
            client.post(wurzel + pfad) {
                kopf(true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            // Abbruch der Koroutine weiterreichen, nicht als Verbindungsfehler melden.
            throw e
        } catch (e: Exception) {
            // Only the exception class and message are logged; the thrown ApiFehler does not carry
            // the cause.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                meldung = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<GeloeschtAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // The request reached the server, so a body that cannot be decoded is reported as
                // antwort_unlesbar rather than keine_verbindung.
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    meldung = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        // Fehlerumschlag des Servers lesen; ist er unlesbar, gelten die Vorgabewerte.
        val err = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // A body that is not valid JSON for FehlerAntwort falls back to its default fields, so
            // the blank fallbacks below still apply.
            FehlerAntwort()
        }
        // A server error without text still yields a usable message, e.g. status 404 becomes "Das
        // hat nicht geklappt (Fehler 404)."; a blank code becomes "unbekannt".
        throw ApiFehler(
            code = err.code.ifBlank { "unbekannt" },
            meldung = err.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value, rueckfrage = err.rueckfrage, feld = err.feld, kunden = err.kunden,
        )
    }
}

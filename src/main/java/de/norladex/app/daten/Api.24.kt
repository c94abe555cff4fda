package de.norladex.app.daten

import de.norladex.app.BuildConfig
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
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(wurzel: String = BuildConfig.TIMEFLOW_API) {

    private val wurzel = wurzel.trimEnd('/')

    private val format = Json {
        ignoreUnknownKeys = true  // unbekannte Felder der Antwort werden ignoriert
        encodeDefaults = true
    }

    /**
     * body<TicketAntwort>() decodes through this same format, so unknown response fields are
     * ignored there too.
     */
    private val client = HttpClient {
        install(ContentNegotiation) {
            json(format)
        }
    }

    /**
     * Ticket-Status setzen. Verschickt Status und Notiz zusammen in einem Aufruf.
     * [anfrageId]: wird, falls gesetzt, als Kopfzeile X-Anfrage-Id mitgeschickt.
     * Ist die Fehlerantwort des Servers nicht lesbar, gilt eine leere FehlerAntwort.
     * @throws ApiFehler bei Netzfehler, Fehlerantwort des Servers oder unlesbarer Erfolgsantwort
     */
    suspend fun ticketStatus(
        nummer: String,
        status: String,
        notiz: String,
        anfrageId: String? = null,
    ): TicketAntwort {
        val pfad = "tickets/$nummer/status/"
        val antwort: HttpResponse = try {
            client.post("$wurzel$pfad") {
                kopf(mitSchluessel = true)
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                setBody(buildJsonObject {
                    put("status", status)
                    put("notiz", notiz)
                })
            }
        } catch (e: CancellationException) {
            // Rethrown unchanged so that cancelling the calling coroutine stays a cancellation and
            // is not reported as a missing connection.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: " + e::class.simpleName + ": " + e.message)
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (!antwort.status.isSuccess()) {
            val f: FehlerAntwort = try {
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                // Cancellation while reading the error body must also propagate rather than fall
                // back to an empty FehlerAntwort.
                throw e
            } catch (_: Exception) {
                FehlerAntwort()
            }
            // Blank code or message counts as missing, e.g. a 404 with unreadable body gives code
            // "unbekannt" and "Das hat nicht geklappt (Fehler 404)."
            throw ApiFehler(
                code = f.code?.takeIf { it.isNotBlank() } ?: "unbekannt",
                nachricht = f.fehler?.takeIf { it.isNotBlank() }
                    ?: "Das hat nicht geklappt (Fehler ${antwort.status.value}).",
                http = antwort.status.value,
                feld = f.feld,
                rueckfrage = f.rueckfrage,
                kunden = f.kunden
            )
        }
        // The server reported success, so a body that fails to decode is its own error, not a
        // connection error.
        return try {
            antwort.body<TicketAntwort>()
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }
}

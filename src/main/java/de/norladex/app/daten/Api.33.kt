package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /**
     * dienst is sent under the key "plattform".
     */
    suspend fun pushToken(token: String, dienst: String) {
        val koerper = buildJsonObject {
            put("token", token)
            put("plattform", dienst)
        }
        // Any failure while sending counts as a missing connection.
        val antwort: HttpResponse = try {
            // Plain concatenation, so wurzel has to end with a slash.
            client.post(wurzel + "push-token/") {
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(koerper)
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation ends the call instead of being reported as a
            // missing connection.
            throw e
        } catch (e: Exception) {
            println("Arbeitsuhr Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Arbeitsuhr. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            try {
                // The decoded map is discarded, so decoding only checks that a success answer is a
                // JSON object of booleans.
                antwort.body<Map<String, Boolean>>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return
        }
        // An unreadable error body falls back to an empty error answer.
        val fehlerAntwort = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields fall back to defaults. For example, status 502 with an empty body gives
        // code "unbekannt" and "Fehler 502" in the message.
        throw ApiFehler(
            fehlerAntwort.code.ifBlank { "unbekannt" },
            fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }

}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Die Verbindung der App zum TimeFlow24-Server.
 */
class Api(private val wurzel: String, private val format: Json, private val client: HttpClient) {

    /**
     * Setzt eine Benachrichtigungs-Einstellung (`kennung`) direkt auf dem Server.
     */
    suspend fun einstellungSetzen(kennung: String, an: Boolean): EinstellungenAntwort {
        // Only the one setting is sent, nested as {"benachrichtigungen": {kennung: an}}.
        val inhalt = buildJsonObject {
            put(
                "benachrichtigungen",
                buildJsonObject { put(kennung, an) },
            )
        }
        val antwort = try {
            client.post {
                method = HttpMethod.Post
                url(wurzel + "einstellungen/")
                kopf(true)
                contentType(ContentType.Application.Json)
                setBody(inhalt)
            }
        } catch (e: CancellationException) {
            // Cancellation must propagate unchanged, or a cancelled coroutine would surface as a
            // connection error; this catch has to stay before the general Exception one.
            throw e
        } catch (e: Exception) {
            // Callers get only the fixed code "keine_verbindung"; the original exception appears
            // only in this log line.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<EinstellungenAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // An unreadable error body still yields an ApiFehler, built from a default FehlerAntwort.
        val fehler = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields fall back, e.g. status 503 with blank code and fehler gives code
        // "unbekannt" and "Das hat nicht geklappt (Fehler 503).".
        throw ApiFehler(
            code = fehler.code.ifBlank { "unbekannt" },
            meldung = fehler.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }

}

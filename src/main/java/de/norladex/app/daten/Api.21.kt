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
 * wurzel is joined to paths such as "kunden/" without a separator, so it must end with a slash.
 * For example, a root ending in "api/" gives "api/kunden/".
 */
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    // Legt einen Kunden an.
    //
    // anfrageId geht, falls gesetzt, als Kopfzeile "X-Anfrage-Id" mit, damit der Server
    // Wiederholungs-Versuche derselben Anfrage erkennen kann.
    suspend fun kundeAnlegen(kunde: NeuerKunde, trotzdem: Boolean, anfrageId: String?): Kunde {
        val koerper = buildJsonObject {
            put("firma", kunde.firma)
            put("name", kunde.name)
            put("telefon", kunde.telefon)
            put("email", kunde.email)
            put("adresse", kunde.adresse)
            put("notizen", kunde.notizen)
            put("trotzdem", trotzdem)
        }
        val antwort = try {
            client.post(wurzel + "kunden/") {
                kopf(this, mitSchluessel = true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(koerper)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the general catch so a cancelled coroutine stays
            // cancelled and is not turned into a connection error.
            throw e
        } catch (e: Exception) {
            // Only this log line keeps the underlying exception. Callers always get the fixed
            // "keine_verbindung" code.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<KundeAntwort>().kunde
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // 2xx, aber keine lesbare KundeAntwort.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // A non-JSON or unreadable error body falls back to a default FehlerAntwort, so the
        // ifBlank fallbacks below supply the code and a message containing the HTTP status.
        val fehlt = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        throw ApiFehler(
            code = fehlt.code.ifBlank { "unbekannt" },
            meldung = fehlt.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehlt.rueckfrage,
            feld = fehlt.feld,
            kunden = fehlt.kunden,
        )
    }

}

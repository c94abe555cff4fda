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

/**
 * Die Schnittstelle zum Server.
 *
 * Die Daten gehen als JSON hin und her (`Content-Type: application/json`). Die
 * **Fehlermeldungen** des Servers reicht diese Klasse samt dem HTTP-Code in
 * einer [ApiFehler]-Ausnahme durch.
 */
class Api(private val wurzel: String, private val format: Json, private val client: HttpClient) {

    /**
     * Schickt die „gelesen"-Meldung für die Korrektur [id] an
     * `korrekturen/{id}/gelesen/`.
     *
     * Ohne Netz bzw. bei Ablehnung des Servers kommt eine [ApiFehler]-Ausnahme
     * mit einer deutschen Meldung.
     */
    suspend fun korrekturGelesen(id: Int) {
        val antwort: HttpResponse = try {
            client.post("${wurzel}korrekturen/$id/gelesen/") {
                kopf(true); contentType(ContentType.Application.Json); setBody(Leer())
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown first so that cancelling the coroutine is not reported as a
            // missing connection.
            throw e
        } catch (e: Exception) {
            println("Stundenwerk Api: ${e::class.simpleName}: ${e.message}")
            // Every transport failure maps to the same code; the cause appears only in the log
            // line above.
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu Stundenwerk. Bitte Netz prüfen und erneut versuchen.")
        }
        if (antwort.status.isSuccess()) {
            // Die Antwort wird nur auf Lesbarkeit geprüft, ihr Inhalt wird nicht gebraucht.
            try { antwort.body<Map<String, Boolean>>() } catch (e: CancellationException) { throw e } catch (_: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.") }
        } else {
            // An unreadable error body falls back to an empty FehlerAntwort, so blank fields get
            // defaults: a 404 with plain text yields code "unbekannt" and "Das hat nicht geklappt
            // (Fehler 404)."
            val f = try { format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText()) } catch (e: CancellationException) { throw e } catch (_: Exception) { FehlerAntwort() }
            throw ApiFehler(f.code.ifBlank { "unbekannt" },
                f.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value, f.rueckfrage, f.feld, f.kunden)
        }
    }
}

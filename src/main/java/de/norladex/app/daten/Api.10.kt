package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /**
     * Startet einen Timer am Buchungsziel.
     *
     * Ziel, Einsatzart, Vertragsauswahl und Leistung gehen im Rumpf mit; eine vorhandene
     * [anfrageId] wird als Kopf `X-Anfrage-Id` mitgeschickt.
     *
     * @throws ApiFehler `keine_verbindung` ohne Verbindung, `antwort_unlesbar` bei unlesbarer
     *   Erfolgsantwort, sonst Code und Meldung aus der Fehlerantwort des Servers
     */
    suspend fun timerStart(
        ziel: Buchungsziel,
        einsatzart: String,
        anfrageId: String?,
        aufVertrag: Boolean?,
        leistungId: Int?,
    ): TimerStand {
        val rumpf = timerStartRumpf(ziel, einsatzart, aufVertrag, leistungId)
        val antwort: HttpResponse = try {
            client.post {
                // The path is appended to wurzel with no separator, so wurzel must end with "/".
                url("${wurzel}timer/start/")
                method = HttpMethod.Post
                kopf(mitSchluessel = true)
                if (anfrageId != null) header("X-Anfrage-Id", anfrageId)
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops normally instead of being reported
            // to the user as a missing connection.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            val timerAntwort = try {
                antwort.body<TimerAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A successful status with an unparseable body is reported separately from server
                // errors, under its own code.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // Only the timer state is passed on; the rest of the response is dropped.
            return timerAntwort.timer
        }
        // Unlesbare Fehlerkörper werden wie eine leere Fehlerantwort behandelt.
        val fehlerAntwort = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        val code = fehlerAntwort.code.ifBlank { "unbekannt" }
        // For example, a 503 reply with an unreadable body gives code "unbekannt" and the message
        // ending "(Fehler 503)."
        val meldung = fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." }
        throw ApiFehler(
            code,
            meldung,
            antwort.status.value,
            fehlerAntwort.rueckfrage,
            fehlerAntwort.feld,
            fehlerAntwort.kunden,
        )
    }

    /** JSON-Rumpf des Start-Aufrufs. */
    fun timerStartRumpf(
        ziel: Buchungsziel,
        einsatzart: String,
        aufVertrag: Boolean?,
        leistungId: Int?,
    ): JsonObject = buildJsonObject {
        zielEintragen(ziel)
        put("einsatzart", einsatzart)
        // Optional fields are left out of the body when null rather than sent as JSON null.
        if (aufVertrag != null) put("auf_vertrag", aufVertrag)
        if (leistungId != null) put("vertragsleistung", leistungId)
    }

}

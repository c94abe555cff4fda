package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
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

class Api(
    private val wurzel: String,
) {
    /**
     * Unknown keys are ignored so that extra fields in an error body do not make it unreadable.
     */
    private val format = Json { ignoreUnknownKeys = true }

    private val client: HttpClient = HttpClient()

    /** Stoppt den laufenden Timer. */
    suspend fun timerStopp(
        beschreibung: String,
        vertragswechsel: String,
        anfrageId: String?,
    ): Zeit {
        val body = buildJsonObject {
            put("beschreibung", beschreibung)
            put("vertragswechsel", vertragswechsel)
        }
        val antwort = try {
            client.post {
                method = HttpMethod.Post
                // wurzel must end with "/", because the path is appended without a separator.
                url("${wurzel}timer/stopp/")
                kopf(true)
                if (anfrageId != null) header(ANFRAGE_KOPF, anfrageId)
                contentType(ContentType.Application.Json)
                setBody(body)
            }
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            println("Stempeluhr Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu Stempeluhr. Bitte Netz prüfen und erneut versuchen.")
        }
        if (antwort.status.isSuccess()) {
            val daten = try {
                antwort.body<ZeitAntwort>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (fehler: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            return daten.zeit
        }
        // Unlesbare Fehlerantworten fallen auf eine leere FehlerAntwort zurück
        val leib = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (fehler: Exception) {
            FehlerAntwort()
        }
        // Blank fields get defaults. For example, a 409 with an empty body yields code "unbekannt"
        // and a message ending in "(Fehler 409).".
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            nachricht = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }

    companion object {
        const val ANFRAGE_KOPF = "X-Anfrage-Id"
    }
}

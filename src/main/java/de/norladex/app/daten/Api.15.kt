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
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /** Bucht eine Zeit auf ein Ziel und liefert den Eintrag, den der Server zurückgibt. */
    suspend fun zeitBuchen(
        ziel: Buchungsziel,
        minuten: Int,
        beschreibung: String,
        einsatzart: String,
        vertragswechsel: String,
        anfrageId: String?,
    ): Zeit {
        val rumpf = zeitRumpf(ziel, minuten, beschreibung, einsatzart, vertragswechsel)
        val antwort = try {
            // No separator is inserted, so wurzel must end with "/" to yield ".../zeiten/".
            client.post("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a cancelled coroutine ends normally instead of
            // turning into a "keine_verbindung" ApiFehler.
            throw e
        } catch (e: Exception) {
            // The cause shows up only in this log line; the ApiFehler below carries neither the
            // exception class nor its message.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                nachricht = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<ZeitAntwort>().zeit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A 2xx body that does not decode as ZeitAntwort is reported as unreadable, not as
                // a connection failure.
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    nachricht = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }

        // Nicht-2xx: den Fehlerkörper lesen; ist er unlesbar, gelten die Vorgaben.
        val fehlerAntwort = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // An unreadable error body must not hide the status, so parsing falls back to
            // FehlerAntwort().
            FehlerAntwort()
        }
        // Example: status 503 with a blank code and message gives code "unbekannt" and "… (Fehler
        // 503).", with status 503.
        throw ApiFehler(
            code = fehlerAntwort.code.ifBlank { "unbekannt" },
            nachricht = fehlerAntwort.fehler
                .ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            status = antwort.status.value,
            rueckfrage = fehlerAntwort.rueckfrage,
            feld = fehlerAntwort.feld,
            kunden = fehlerAntwort.kunden,
        )
    }

    /** Der JSON-Körper von `POST /zeiten/`. */
    fun zeitRumpf(
        ziel: Buchungsziel,
        minuten: Int,
        beschreibung: String,
        einsatzart: String,
        vertragswechsel: String,
    ): JsonObject = buildJsonObject {
        zielEintragen(ziel)
        put("minuten", minuten)
        put("beschreibung", beschreibung)
        put("einsatzart", einsatzart)
        put("vertragswechsel", vertragswechsel)
    }
}

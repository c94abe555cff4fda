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
import kotlinx.coroutines.CancellationException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

class Api(
    /** Wurzel-Adresse des Dienstes, an die die Pfade angehängt werden. */
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    /**
     * Trägt eine Zeit nach. [rumpf] ist der fertige JSON-Body für `POST zeiten/`.
     * Ist [anfrageId] gesetzt, geht sie als Kopfzeile `X-Anfrage-Id` mit.
     *
     * Bei Erfolg (2xx) steht die Zeit in der Antwort; sonst ein [ApiFehler] mit code/fehler.
     */
    suspend fun zeitNachtragen(rumpf: JsonObject, anfrageId: String?): Zeit {
        val antwort = try {
            // The path is appended directly, so wurzel must end with a slash.
            client.post("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e // Koroutinen-Abbruch NIE schlucken
        } catch (e: Exception) {
            // Only the log gets the exception details; callers get the fixed hint text.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", HinweisKeineVerbindung)
        }

        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<ZeitAntwort>().zeit
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", HinweisAntwortUnlesbar)
            }
        }

        // An unparsable error body yields an empty FehlerAntwort rather than a second exception,
        // so the HTTP status still reaches the caller.
        val fehler = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort() // leerer Body oder kein JSON -> generischer Fallback unten
        }
        // Blank or missing code and fehler fall back so the error always carries text. For
        // example, a 500 with an empty body gives code "unbekannt" and "Das hat nicht geklappt
        // (Fehler 500).", while status is set only on this path.
        throw ApiFehler(
            code = fehler.code.takeUnless { it.isNullOrBlank() } ?: "unbekannt",
            fehler = fehler.fehler.takeUnless { it.isNullOrBlank() }
                ?: "Das hat nicht geklappt (Fehler ${antwort.status.value}).",
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }

    private companion object {
        // Sichtbare Fehlertexte.
        const val HinweisKeineVerbindung = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
        const val HinweisAntwortUnlesbar = "Die Antwort des Servers war nicht lesbar."
    }
}

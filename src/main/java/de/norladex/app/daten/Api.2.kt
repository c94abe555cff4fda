package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /** Meldet mit Benutzername und Passwort an; jeder Fehlschlag kommt als [ApiFehler]. */
    suspend fun anmelden(
        benutzername: String,
        passwort: String,
        geraet: String,
        merken: Boolean,
        geraetKennung: String,
    ): AnmeldeAntwort {
        val daten = AnmeldeDaten(benutzername, passwort, geraet, merken, geraetKennung)
        val antwort = try {
            // The path is appended without a separator, so wurzel has to end with "/".
            client.post(wurzel + "anmelden/") {
                kopf(false)
                contentType(ContentType.Application.Json)
                setBody(daten)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("Taktplan Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Taktplan. Bitte Netz prüfen und erneut versuchen.",
            )
        }
        if (!antwort.status.isSuccess()) {
            // Unlesbare Fehlerantworten werden durch eine leere FehlerAntwort ersetzt.
            val fehlerAntwort = try {
                format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                FehlerAntwort()
            }
            // Blank fields get fallbacks: an empty body with status 503 yields code "unbekannt"
            // and a message naming 503.
            throw ApiFehler(
                fehlerAntwort.code.ifBlank { "unbekannt" },
                fehlerAntwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
                antwort.status.value,
                rueckfrage = fehlerAntwort.rueckfrage,
                feld = fehlerAntwort.feld,
                kunden = fehlerAntwort.kunden,
            )
        }
        // Only a 2xx body reaches this point; a body that doesn't parse is reported as
        // "antwort_unlesbar".
        return try {
            antwort.body<AnmeldeAntwort>()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
        }
    }

}

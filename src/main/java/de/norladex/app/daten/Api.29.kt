package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * wurzel is joined to "einstellungen/" without a separator, so it must end with "/".
 */
class Api(
    private val wurzel: String,
    private val client: HttpClient,
    private val format: Json,
) {

    // Liest die Einstellungen vom Server; der Aufruf sendet den Schluessel mit.
    suspend fun einstellungen(): EinstellungenAntwort {
        val antwort = try {
            client.get(wurzel + "einstellungen/") { kopf(mitSchluessel = true) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler("keine_verbindung", "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.")
        }
        // Only a 2xx body is read as EinstellungenAntwort; any other status is read as
        // FehlerAntwort.
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<EinstellungenAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Ist die Fehlerantwort nicht lesbar, gelten die Vorgaben von FehlerAntwort.
        val fehler = try {
            format.decodeFromString(FehlerAntwort.serializer(), antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // A blank or missing code becomes "unbekannt"; a blank message names the status, e.g. 503
        // gives "(Fehler 503)".
        throw ApiFehler(
            symbol = fehler.code?.takeIf { it.isNotBlank() } ?: "unbekannt",
            meldung = fehler.fehler?.takeIf { it.isNotBlank() }
                ?: "Das hat nicht geklappt (Fehler ${antwort.status.value}).",
            status = antwort.status.value,
            rueckfrage = fehler.rueckfrage,
            feld = fehler.feld,
            kunden = fehler.kunden,
        )
    }
}

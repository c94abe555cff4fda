package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Api(
    /** Wurzel der API. */
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    /** Die Liste eines Bereichs, gefiltert, seitenweise. */
    suspend fun tickets(bereich: String, status: String, suche: String, seite: Int): Ticketliste {
        val antwort = try {
            client.get {
                // wurzel must end with "/", since "tickets/" is appended without a separator.
                url("${wurzel}tickets/")
                kopf(this, mitSchluessel = true)
                parameter("bereich", bereich)
                parameter("status", status)
                // 'suche' nur senden, wenn ein Suchtext eingegeben ist.
                if (suche.isNotBlank()) parameter("suche", suche)
                parameter("seite", seite)
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a cancelled coroutine ends normally instead of being
            // reported as a connection error.
            throw e
        } catch (e: Exception) {
            println("Taktplan Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu Taktplan. Bitte Netz pr\u00fcfen und erneut versuchen."
            )
        }
        return if (antwort.status.isSuccess()) {
            try {
                antwort.body<Ticketliste>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A success status whose body does not decode as Ticketliste is reported as
                // antwort_unlesbar, not as a connection error.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        } else {
            val fehler = try {
                format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // An unreadable error body becomes an empty FehlerAntwort, so the message below
                // falls back to the HTTP status, e.g. "Fehler 503", and the code to "unbekannt".
                FehlerAntwort()
            }
            throw ApiFehler(
                code = fehler.code?.takeIf { it.isNotBlank() } ?: "unbekannt",
                fehler = fehler.fehler?.takeIf { it.isNotBlank() }
                    ?: "Das hat nicht geklappt (Fehler ${antwort.status.value}).",
                httpStatus = antwort.status.value,
                rueckfrage = fehler.rueckfrage,
                feld = fehler.feld,
                kunden = fehler.kunden
            )
        }
    }

}

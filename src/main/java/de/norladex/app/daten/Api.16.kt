package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

/**
 * Talks to the TimeFlow24 server.
 */
class Api(
    private val wurzel: String,
    private val client: HttpClient,
    private val format: Json,
) {
    /** Lädt die Zeitenliste für den angegebenen Zeitraum. */
    suspend fun zeiten(zeitraum: String): Zeitenliste {
        val antwort = try {
            // Plain concatenation, so wurzel must end in "/": a wurzel of "api/" gives
            // "api/zeiten/".
            client.get("${wurzel}zeiten/") {
                kopf(mitSchluessel = true)
                parameter("zeitraum", zeitraum)
            }
        } catch (fehler: CancellationException) {
            // Rethrown first so coroutine cancellation propagates instead of being caught by the
            // Exception branch and reported as a lost connection.
            throw fehler
        } catch (fehler: Exception) {
            // Only the class name and message are logged; the thrown ApiFehler carries no cause.
            println("TimeFlow24 Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                fehler = "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // Only 2xx responses are decoded as Zeitenliste; every other status falls through to the
        // error path, which always throws.
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<Zeitenliste>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (anderer: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    fehler = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        // Error bodies need not be JSON, so any read or parse failure falls back to
        // FehlerAntwort().
        val leib = try {
            val leibRoh = antwort.bodyAsText()
            format.decodeFromString(FehlerAntwort.serializer(), leibRoh)
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (anderer: Exception) {
            FehlerAntwort() // kein Fehlerjson: Standardtext unten
        }
        // Blank server fields get fallbacks: code "unbekannt", and the text names the status, e.g.
        // 503 gives "(Fehler 503)".
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            fehler = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }

    /** Lädt die Buchungsziele, bei nicht leerer Suche gefiltert. */
    suspend fun buchungsziele(suche: String): Buchungsziele {
        val antwort = try {
            client.get("${wurzel}buchungsziele/") {
                kopf(mitSchluessel = true)
                // A blank or whitespace-only search sends no suche parameter at all.
                if (suche.isNotBlank()) parameter("suche", suche)
            }
        } catch (fehler: CancellationException) {
            // Same cancellation rule as in zeiten.
            throw fehler
        } catch (fehler: Exception) {
            println("TimeFlow24 Api: ${fehler::class.simpleName}: ${fehler.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                fehler = "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<Buchungsziele>()
            } catch (fehler: CancellationException) {
                throw fehler
            } catch (anderer: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    fehler = "Die Antwort des Servers war nicht lesbar.",
                )
            }
        }
        val leib = try {
            val leibRoh = antwort.bodyAsText()
            format.decodeFromString(FehlerAntwort.serializer(), leibRoh)
        } catch (fehler: CancellationException) {
            throw fehler
        } catch (anderer: Exception) {
            FehlerAntwort() // kein Fehlerjson: Standardtext unten
        }
        throw ApiFehler(
            code = leib.code.ifBlank { "unbekannt" },
            fehler = leib.fehler.ifBlank {
                "Das hat nicht geklappt (Fehler ${antwort.status.value})."
            },
            status = antwort.status.value,
            rueckfrage = leib.rueckfrage,
            feld = leib.feld,
            kunden = leib.kunden,
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.prepareGet
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.json.Json

// The calls that load the current user and the start data from the server, including how
// their failures are turned into ApiFehler.
// Used here, declared in other parts:
//   private fun kopf(anfrage: HttpRequestBuilder, mitSchluessel: Boolean)
class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {
    // ─── Angemeldeter Benutzer ──────────────────────────────────
    /**
     * Lädt den angemeldeten Benutzer (GET ich/).
     *
     * Fehler kommen als ApiFehler mit einer Meldung, die die UI anzeigen kann.
     */
    suspend fun ich(): Benutzer {
        val antwort = try {
            client.prepareGet("${wurzel}ich/") {
                kopf(this, mitSchluessel = true)
            }.execute()
        } catch (e: CancellationException) {
            // Cancellation is rethrown first because the general catch below would otherwise turn
            // a cancelled coroutine into a "keine_verbindung" error.
            throw e
        } catch (e: Exception) {
            // Only the log gets the exception details; the caller gets a fixed, displayable
            // message and no status code.
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        // isSuccess covers 200–299; any other status goes to the error parsing below.
        if (antwort.status.isSuccess()) {
            val ergebnis = try {
                antwort.body<IchAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
            // The user arrives wrapped in IchAntwort, so only the inner field is returned.
            return ergebnis.benutzer
        }

        // The error body is decoded separately, and a failure here must not hide the status, so it
        // falls back to FehlerAntwort().
        val fehler = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Unlesbare Fehlerantwort: mit leeren Angaben weiter.
            FehlerAntwort()
        }
        // Blank fields get fallbacks: with status 503 and no text the message becomes "Das hat
        // nicht geklappt (Fehler 503)."
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }

    // ─── Start-Daten laden ──────────────────────────────────────
    /**
     * Lädt die Start-Daten (GET start/).
     */
    suspend fun start(): StartDaten {
        val antwort = try {
            client.prepareGet("${wurzel}start/") {
                kopf(this, mitSchluessel = true)
            }.execute()
        } catch (e: CancellationException) {
            // Same cancellation rule as in ich().
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (antwort.status.isSuccess()) {
            return try {
                antwort.body<StartDaten>()
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }

        val fehler = try {
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (_: Exception) {
            // Unlesbare Fehlerantwort: mit leeren Angaben weiter.
            FehlerAntwort()
        }
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            antwort.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Der Zugang zur TimeFlow24-API.
 */
internal class Api(
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient
) {

    /**
     * Die Kundenliste (`GET kunden/`), bei nicht leerer [suche] mit dem Parameter `suche` gefiltert.
     */
    @Throws(ApiFehler::class)
    suspend fun kunden(suche: String): Kundenliste {
        val antwort = try {
            client.get(wurzel + "kunden/") {
                kopf(true)
                // A blank search such as "  " sends no parameter, so the full list is requested.
                if (suche.isNotBlank()) {
                    parameter("suche", suche)
                }
            }
        } catch (ex: CancellationException) {
            // This catch must stay before the Exception catch, which would otherwise swallow
            // coroutine cancellation and report it as a lost connection.
            throw ex                              // Abbruch ist kein Fehler, der Aufrufer entscheidet
        } catch (ex: Exception) {
            // Ein Netzfehler wird kurz ausgegeben und als "keine_verbindung" gemeldet.
            println("TimeFlow24 Api: ${ex::class.simpleName}: ${ex.message}")
            throw ApiFehler(
                code = "keine_verbindung",
                hinweis = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen."
            )
        }

        if (antwort.status.isSuccess()) {
            // Ein UNLESBARER Erfolgsleib ist ein Fehler der Leibdeutung,
            // NICHT "keine Verbindung" (das Netz war ja da).
            return try {
                antwort.body()
            } catch (ex: CancellationException) {
                throw ex
            } catch (ex: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    hinweis = "Die Antwort des Servers war nicht lesbar."
                )
            }
        }

        val fehlerantwort = try {
            // A non-success status is read as an error body; if that body does not parse, the
            // fallback texts below apply.
            format.decodeFromString<FehlerAntwort>(antwort.bodyAsText())
        } catch (ex: CancellationException) {
            throw ex
        } catch (_: Exception) {
            FehlerAntwort()                       // kein Fehlerleib: der Sammel-Hinweis greift
        }
        // A blank code becomes "unbekannt", and a blank message names the status, e.g. 503 gives
        // "(Fehler 503)".
        throw ApiFehler(
            code = fehlerantwort.code.ifBlank { "unbekannt" },
            hinweis = fehlerantwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${antwort.status.value})." },
            httpStatus = antwort.status.value,
            rueckfrage = fehlerantwort.rueckfrage,
            feld = fehlerantwort.feld,
            kunden = fehlerantwort.kunden
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

class Api(
    private val schluessel: () -> String?,
    private val wurzel: String,
    private val format: Json,
    private val client: HttpClient,
) {

    // Sends a JSON POST request to the server and reads the answer as A;
    // failures and error replies become ApiFehler.
    private suspend inline fun <reified R, reified A> senden(
        pfad: String,
        rumpf: R,
        mitSchluessel: Boolean = true,
        anfrageId: String? = null,
    ): A {
        val response = try {
            client.post(wurzel + pfad) {
                kopf(mitSchluessel)
                // Sent only when the caller passes an id.
                anfrageId?.let { header("X-Anfrage-Id", it) }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            // Rethrown before the general catch so coroutine cancellation is not turned into a
            // connection error.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        // Only 2xx replies are decoded as A; any other status is read as an error body.
        if (response.status.isSuccess()) {
            try {
                return response.body<A>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // If the error body is not FehlerAntwort JSON, its default values are used, and the
            // blank checks below fill in the code and message.
            FehlerAntwort()
        }
        // For example, a 503 reply with an empty message reads "Das hat nicht geklappt (Fehler
        // 503)."
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }

    // Adds the bearer token (if wanted and present) and the Accept header.
    private fun HttpRequestBuilder.kopf(mitSchluessel: Boolean) {
        if (mitSchluessel) {
            // The token is read on each request. A null token sends the request without an
            // Authorization header.
            schluessel()?.let { header("Authorization", "Bearer $it") }
        }
        header("Accept", "application/json")
    }

    // Runs a prepared request and reads the answer as A;
    // failures and error replies become ApiFehler.
    private suspend inline fun <reified A> ausfuehren(anfrage: () -> HttpResponse): A {
        val response = try {
            // The lambda is inlined and called inside the try, so its transport failures become
            // keine_verbindung.
            anfrage()
        } catch (e: CancellationException) {
            // Rethrown before the general catch so coroutine cancellation is not turned into a
            // connection error.
            throw e
        } catch (e: Exception) {
            println("TimeFlow24 Api: ${e::class.simpleName}: ${e.message}")
            throw ApiFehler(
                "keine_verbindung",
                "Keine Verbindung zu TimeFlow24. Bitte Netz pr\u00fcfen und erneut versuchen.",
            )
        }
        if (response.status.isSuccess()) {
            try {
                return response.body<A>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        val antwort = try {
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        throw ApiFehler(
            antwort.code.ifBlank { "unbekannt" },
            antwort.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            antwort.rueckfrage,
            antwort.feld,
            antwort.kunden,
        )
    }
}

package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.forms.MultiPartFormDataContent
import io.ktor.client.request.forms.formData
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.Headers
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpMethod
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

/**
 * Zugriff auf die TimeFlow24-Schnittstelle.
 */
class Api(private val wurzel: String, private val format: Json, private val client: HttpClient) {

    // MARK: Anhänge
    suspend fun fotosHochladen(
        nummer: String,
        fotos: List<Foto>,
        fuerKunden: List<Boolean>,
        beschreibung: String,
        anKunden: Boolean,
        anfrageId: String,
    ): NachrichtAntwort {
        // Any transport failure becomes ApiFehler "keine_verbindung", but cancellation is rethrown
        // first so a cancelled coroutine stops instead of reporting a network error.
        val response: HttpResponse = try {
            client.post {
                method = HttpMethod.Post
                // wurzel is joined without a separator, so it must end with "/".
                url("${wurzel}tickets/$nummer/anhaenge/")
                kopf(mitSchluessel = true)
                header("X-Anfrage-Id", anfrageId)
                val form = formData {
                    append("beschreibung", beschreibung)
                    // Typ "support" beim Senden an den Kunden, sonst "intern"; je Foto Sichtbarkeit "kunde"/"intern".
                    append("typ", if (anKunden) "support" else "intern")
                    fotos.forEachIndexed { i, f ->
                        append("sichtbarkeit", if (fuerKunden.getOrElse(i) { false }) "kunde" else "intern")
                        val teile = Headers.build {
                            // Every part is declared as JPEG, whatever the bytes actually hold.
                            append(HttpHeaders.ContentType, "image/jpeg")
                            append(HttpHeaders.ContentDisposition, "filename=\"${f.name}\"")
                        }
                        append("dateien", f.bytes, teile)
                    }
                }
                setBody(MultiPartFormDataContent(form))
            }
        } catch (e: CancellationException) {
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
                return response.body<NachrichtAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // A success status with an unparsable body gets its own code, separate from a
                // connection failure.
                throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
            }
        }
        // Fehlerantwort lesen; ist sie nicht lesbar, gelten die leeren Vorgaben.
        val antwort = try {
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        // Blank fields fall back to defaults. For example, an unreadable 502 reply gives code
        // "unbekannt" and a message ending "(Fehler 502).".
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

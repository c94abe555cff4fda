package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import java.util.concurrent.CancellationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Zugang zum TimeFlow24-Backend.
 *
 * Jeder Fehler des Servers kommt mit Code und Meldung als [ApiFehler] an. Schreibende Aufrufe
 * können eine Anfrage-Kennzeichnung (X-Anfrage-Id) mitschicken.
 */
class Api {
    private val wurzel = "http://10.223.31.102:8000/"
    private val format = Json { ignoreUnknownKeys = true }
    private val client = HttpClient {
        expectSuccess = false                                   // Fehlercodes werden selbst ausgewertet
    }

    suspend fun timerStoppNachtragen(rumpf: JsonObject, anfrageId: String?): Zeit {
        val pfad = "timer/stopp/"
        val response: HttpResponse = try {
            client.post {
                method = HttpMethod.Post
                url(wurzel + pfad)
                kopf(true)
                if (anfrageId != null) {
                    header("X-Anfrage-Id", anfrageId)
                }
                contentType(ContentType.Application.Json)
                setBody(rumpf)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            val zeile = "TimeFlow24 Api: ${e::class.simpleName}: ${e.message}"
            println(zeile)
            throw ApiFehler(
                code = "keine_verbindung",
                message = "Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.",
            )
        }

        if (response.status.isSuccess()) {
            val antwort = try {
                response.body<ZeitAntwort>()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                throw ApiFehler(
                    code = "antwort_unlesbar",
                    message = "Die Antwort des Servers war nicht lesbar.",
                )
            }
            return antwort.zeit
        }

        // Fehlerantwort des Servers lesen; ist sie unlesbar, bleibt es bei den Standardwerten
        val fehler = try {
            format.decodeFromString<FehlerAntwort>(response.bodyAsText())
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FehlerAntwort()
        }
        throw ApiFehler(
            fehler.code.ifBlank { "unbekannt" },
            fehler.fehler.ifBlank { "Das hat nicht geklappt (Fehler ${response.status.value})." },
            response.status.value,
            fehler.rueckfrage,
            fehler.feld,
            fehler.kunden,
        )
    }
}

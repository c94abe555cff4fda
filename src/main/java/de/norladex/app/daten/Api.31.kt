package de.norladex.app.daten

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess

import java.util.concurrent.CancellationException

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Der Draht zum Server.
 */
class Api(
  private val wurzel: String,
  private val format: Json,
  private val client: HttpClient,
) {

  init {
    // Die Pfade unten werden direkt an wurzel angehaengt; ohne abschliessendes "/" ergaebe
    // ".../api" + "einstellungen/" so ".../apieinstellungen/" statt ".../api/einstellungen/"
    require(wurzel.endsWith("/")) { "base muss auf / enden" }
  }

  /** Speichert die Kundenwahl: alle Kunden oder nur die in [auswahl]. */
  suspend fun kundenwahlSetzen(alle: Boolean, auswahl: List<Int>): EinstellungenAntwort {
    val pfad = "einstellungen/"
    val inhalt = buildJsonObject {
      put("kunden", buildJsonObject {
        put("alle", alle)
        // auswahl is sent even when alle is true; an empty list becomes [].
        put("auswahl", JsonArray(auswahl.map { JsonPrimitive(it) }))
      })
    }
    val response: HttpResponse = try {
      client.post(wurzel + pfad) {
        kopf(true)
        contentType(ContentType.Application.Json)
        setBody(inhalt)
      }
    } catch (e: CancellationException) {
      // Cancellation is rethrown before the general catch so a cancelled coroutine stays cancelled
      // instead of being reported as keine_verbindung.
      throw e
    } catch (e: Exception) {
      // Only the exception class and message are printed; the caller gets the fixed German text.
      println("Planwerk Api: ${e::class.simpleName}: ${e.message}")
      throw ApiFehler(
        "keine_verbindung",
        "Keine Verbindung zu Planwerk. Bitte Netz pr\u00fcfen und erneut versuchen.",
      )
    }
    if (response.status.isSuccess()) {
      return try {
        response.body<EinstellungenAntwort>()
      } catch (e: CancellationException) {
        throw e
      } catch (e: Exception) {
        throw ApiFehler("antwort_unlesbar", "Die Antwort des Servers war nicht lesbar.")
      }
    }
    // Fehlerantwort lesen; ist sie unlesbar, gelten die Standardwerte
    val antwort = try {
      // Error bodies are decoded with the injected format; if decoding fails, FehlerAntwort()
      // defaults are used and the HTTP status still reaches ApiFehler.
      format.decodeFromString(FehlerAntwort.serializer(), response.bodyAsText())
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      FehlerAntwort()
    }
    // A blank code becomes "unbekannt", and a blank message names the status, e.g. "(Fehler 503)".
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

package de.norladex.app.daten

import io.ktor.client.request.HttpRequestBuilder

/** Leere Anfrage-Konfiguration: setzt nichts am Builder. */
object ApiHolenRequestSetup : (HttpRequestBuilder) -> Unit {
    /**
     * Leaves the builder untouched, so requests keep only the client's defaults.
     */
    override fun invoke(builder: HttpRequestBuilder) = Unit
}

/*
 * Checks the start page after login: ticket sections with counts, the offline fallback, taking
 * over tickets, and the update card. Some tests change server.daten in the middle of a test. The
 * app then sees those changes on its next load. The version tests replace the version object
 * before start, which drives the update card and the version lock.
 */
package de.norladex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

/** Die Startseite, Tickets übernehmen, die App-Version. */
class StartseiteTest : AppTest() {

    @Test
    fun startseiteLaedtTicketsUndTageszeit() {
        starten()
        anmelden()
        warte("Heute erfasst")
        warte("Meine offenen Tickets · 3")
        warte("Drucker druckt nicht")
        warte("Neue Tickets · 3")
        warte("Kasse hängt")
        // This ticket must not appear on the start page.
        fehlt("Backup prüfen")
        // Marks all of anna's tickets as solved on the server, so refreshing must leave the own
        // section empty.
        server.daten.tickets.filter { it.zustaendig == "anna" }.forEach { it.status = "geloest" }
        app.onNode(hasContentDescription("Aktualisieren")).performClick()
        warte("Keine offenen Tickets.")
    }

    @Test
    fun ohneNetzDerGemerkteStandMitAlter() {
        starten()
        anmelden(merken = true)
        warte("Drucker druckt nicht")
        server.anhalten()
        // The restart with the server stopped shows the stored page with its age.
        neuStarten()
        warte("Ohne Netz – Stand")
        warte("Drucker druckt nicht")
    }

    @Test
    fun ticketUebernehmen() {
        starten()
        anmelden()
        warte("Neuer Arbeitsplatz")
        // The first button belongs to T-1003; after taking it over, the own count rises from 3 to
        // 4.
        app.onAllNodesWithText("Übernehmen")[0].performScrollTo().performClick()
        warte("T-1003 übernommen")
        warte("Meine offenen Tickets · 4")
        assertEquals("anna", server.daten.tickets.first { it.nummer == "T-1003" }.zustaendig)
    }

    @Test
    fun schonZugewiesenLaedtNeu() {
        starten()
        anmelden()
        warte("E-Mail geht nicht")
        // The ticket is reassigned on the server while the page still offers it; the tap fails,
        // the list reloads without it, and the message names the new owner.
        server.daten.tickets.first { it.nummer == "T-1004" }.zustaendig = "carla"
        app.onAllNodesWithText("Übernehmen")[1].performScrollTo().performClick()
        fehlt("E-Mail geht nicht")
        warte("Das Ticket hat schon Carla Nowak übernommen.")
        warte("Kasse hängt")
        assertEquals("carla", server.daten.tickets.first { it.nummer == "T-1004" }.zustaendig)
    }

    @Test
    fun neuereVersionZeigtDieUpdatekarte() {
        // Version 1.11 with code 14 is newer than the app's build 13; the download address is
        // fixed to port 8024 instead of the test server's port.
        server.daten.version = JsonObject(server.daten.version + mapOf("version" to JsonPrimitive("1.11"), "versionscode" to JsonPrimitive(14)))
        starten()
        anmelden()
        warte("Version 1.11 ist da")
        tippe("Update herunterladen")
        assertEquals("http://127.0.0.1:8024/app/android/", geoeffneteAdresse())
    }

    @Test
    fun mindestversionSperrtDieApp() {
        // A minimum code of 14 above the app's 13 locks the app right after login.
        server.daten.version = JsonObject(server.daten.version + mapOf("versionscode" to JsonPrimitive(14), "mindest_versionscode" to JsonPrimitive(14)))
        starten()
        anmelden(bis = "Bitte aktualisieren")
        warte("Diese Version der App wird nicht mehr unterstützt.")
    }
}

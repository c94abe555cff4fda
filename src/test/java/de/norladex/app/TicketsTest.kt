/*
 * UI tests for the ticket list, run against the test server. They cover paging with "Weitere
 * laden", the Frei and Meine areas with the open-only toggle, search, loading more while a search
 * is pending, and the saved list once the server has stopped.
 */
package de.norladex.app

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Test

/** Die Ticketliste mit Bereich, Status, Suche, Seiten und dem gemerkten Stand. */
class TicketsTest : AppTest() {

    private fun liste() {
        starten()
        anmelden()
        tippe("Tickets")
        warte("Drucker druckt nicht")
    }

    @Test
    fun zweiteSeite() {
        liste()
        // Kasse hängt must not be on the first page. The server sets weitere while more tickets
        // lie beyond seite × page size.
        fehlt("Kasse hängt")
        app.onNodeWithText("Weitere laden").performScrollTo()
        tippe("Weitere laden")
        warte("Kasse hängt")
        warte("Lizenz verlängern")
    }

    @Test
    fun bereichUndStatus() {
        liste()
        tippe("Frei")
        fehlt("Drucker druckt nicht")
        warte("Neuer Arbeitsplatz")
        tippe("Meine")
        warte("Server langsam")
        fehlt("Backup prüfen")
        tippe("Nur offene")
        // The server returns tickets in geloest or geschlossen only for status=alle, so Backup
        // prüfen appears once open-only is switched off.
        warte("Backup prüfen")
    }

    @Test
    fun sucheFiltert() {
        liste()
        app.onNodeWithText("Nummer, Betreff oder Bearbeiter suchen …").performTextInput("Müller")
        warte("WLAN im Lager")
        fehlt("Drucker druckt nicht")
        // The field now holds Müller, so it is found by that text and the input is appended,
        // giving Müllerxyz.
        app.onNodeWithText("Müller").performTextInput("xyz")
        warte("Nichts gefunden für „Müllerxyz“.")
    }

    @Test
    fun weitereLadenWaehrendDerSuchpause() {
        liste()
        app.onNodeWithText("Nummer, Betreff oder Bearbeiter suchen …").performTextInput("Müller")
        // The click comes right after typing, and the list must still end up filtered.
        app.onNodeWithText("Weitere laden").performScrollTo().performClick()
        warte("WLAN im Lager")
        fehlt("Drucker druckt nicht")
    }

    @Test
    fun ohneNetzDieGemerkteSeite() {
        liste()
        tippe("Start")
        server.anhalten()
        tippe("Tickets")
        warte("Ohne Netz – Stand")
        warte("Drucker druckt nicht")
    }
}

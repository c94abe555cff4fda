/*
 * Opens the event list through the bell, marks a correction as read, and opens the ticket behind a
 * reply event.
 */
package de.norladex.app

import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertTrue
import org.junit.Test

/** Die Ereignisliste hinter der Glocke. */
class EreignisseTest : AppTest() {
    @Test
    fun korrekturGelesenUndTicketOeffnen() {
        starten()
        anmelden()
        app.onNode(hasContentDescription("Ereignisse")).performClick()
        warte("Zeit korrigiert")
        tippe("Gelesen")
        // The button disappears once marked; the server must then have the event with correction
        // id 7 as read.
        app.waitUntil(10_000) { app.onAllNodes(hasText("Gelesen")).fetchSemanticsNodes().isEmpty() }
        assertTrue(server.daten.ereignisse.first { it.korrekturId == 7 }.gelesen)
        tippe("Antwort von Paul Korn")
        warte("Papierstau")
    }
}

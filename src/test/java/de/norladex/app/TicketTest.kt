/*
 * Opens tickets from the ticket list and works on them: taking over, joining, changing status,
 * notes and messages, and attachments. ticket() reads the server record directly, so each action
 * can be checked against stored data. knopf() needs a click action, because many labels also
 * appear as plain text. Some tests change server.daten while a screen is open, and the app sees
 * those changes on its next request.
 */
package de.norladex.app

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Ein Ticket öffnen und daran arbeiten. */
class TicketTest : AppTest() {
    /**
     * Fails with NoSuchElementException if the number is not on the server.
     */
    private fun ticket(nummer: String) = server.daten.tickets.first { it.nummer == nummer }

    /** Öffnet ein Ticket aus der Liste aller Tickets, auch gelöster. */
    private fun oeffne(titel: String) {
        starten()
        anmelden()
        tippe("Tickets")
        // Tapping this filter also lists solved tickets, so any fixture ticket can be opened.
        tippe("Nur offene")
        warte(titel)
        tippe(titel)
        warte("Notiz oder Nachricht")
    }

    private fun zurueck() = app.onNode(hasContentDescription("Zurück")).performClick()


    /**
     * Only clickable nodes count, so labels with the same text are not hit.
     */
    private fun knopf(text: String) = app.onNode(hasText(text) and hasClickAction())

    @Test
    fun ticketMitNachrichtenUndAnhaengen() {
        oeffne("Drucker druckt nicht")
        warte("Papierstau")
        warte("Seit heute morgen geht nichts mehr.")
        warte("Treiber ist aktuell.")
        warte("VOM KUNDEN")
        warte("rechnung.pdf")
        warte("Wartung 2026")
    }

    @Test
    fun nichtGefundenUndOhneNetz() {
        starten()
        anmelden()
        tippe("Tickets")
        warte("Drucker druckt nicht")
        // The ticket vanishes from the server after the list has loaded, so opening it yields "not
        // found".
        server.daten.tickets.removeIf { it.nummer == "T-1004" }
        tippe("E-Mail geht nicht")
        warte("Dieses Ticket gibt es nicht.")
        zurueck()
        // With the server stopped, the ticket opens from the stored state, marked as offline.
        server.anhalten()
        tippe("Drucker druckt nicht")
        warte("Ohne Netz – Stand")
        warte("Papierstau")
    }

    @Test
    fun uebernehmenUndSchonZugewiesen() {
        oeffne("Neuer Arbeitsplatz")
        knopf("Übernehmen").performClick()
        warte("Ticket übernommen")
        assertEquals("anna", ticket("T-1003").zustaendig)
        zurueck()
        // The reassignment happens after the list has loaded, so the detail view still offers
        // taking over, and the server refuses with the owner's name.
        ticket("T-1004").zustaendig = "carla"
        tippe("E-Mail geht nicht")
        warte("Notiz oder Nachricht")
        knopf("Übernehmen").performClick()
        warte("Das Ticket hat schon Carla Nowak übernommen.")
    }

    @Test
    fun mitarbeiten() {
        oeffne("WLAN im Lager")
        knopf("Mitarbeiten").performClick()
        warte("Sie arbeiten jetzt an diesem Ticket mit")
        // Joining adds anna to the participants, while the owner stays unchanged.
        assertTrue("anna" in ticket("T-1005").beteiligte)
    }

    @Test
    fun statusMitNotiz() {
        oeffne("Drucker druckt nicht")
        knopf("Status").performClick()
        tippe("Wartet auf Kunde")
        app.onNodeWithText("Notiz (optional)").performTextInput("Warte auf Rückruf")
        // The note must be in the field before saving; after saving it appears in the ticket
        // again.
        warte("Warte auf Rückruf")
        tippe("Status speichern")
        warte("Status geändert – der Kunde wurde benachrichtigt")
        assertEquals("wartet", ticket("T-1001").status)
        warte("Warte auf Rückruf")
    }

    @Test
    fun notizUndNachrichtAnDenKunden() {
        oeffne("Server langsam")
        tippe("Notiz oder Nachricht …")
        // Saving an empty text shows an error and keeps the editor open.
        tippe("Notiz speichern")
        warte("Bitte einen Text eingeben.")
        // Picks the editable node that does not carry the error text and types into it.
        app.onNode(hasText("Bitte einen Text eingeben.").not() and androidx.compose.ui.test.hasSetTextAction()).performTextInput("RAM prüfen")
        tippe("Notiz speichern")
        warte("Notiz gespeichert")
        // The editor closes after saving, so reopening it starts a new entry.
        fehlt("Notiz speichern")
        tippe("Notiz oder Nachricht …")
        warte("An den Kunden senden")
        // The last toggle switches the entry to a message for the customer.
        app.onAllNodes(isToggleable()).let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        app.onNode(androidx.compose.ui.test.hasSetTextAction()).performTextInput("Wir kommen morgen.")
        tippe("Senden")
        // The customer has no email address, so the message is only stored; the server then holds
        // intern followed by support.
        warte("Gespeichert – der Kunde hat keine E-Mail-Adresse")
        assertEquals(listOf("intern", "support"), ticket("T-1002").nachrichten.map { it.typ })
    }

    @Test
    fun anhangOeffnenUmstellenLoeschen() {
        oeffne("Drucker druckt nicht")
        app.onNodeWithText("rechnung.pdf").performScrollTo().performClick()
        // Opening views the file at the server's /dateien/1/ path through ACTION_VIEW.
        tippe("Öffnen")
        assertEquals("http://127.0.0.1:$port/dateien/1/rechnung.pdf", geoeffneteAdresse())
        tippe("Intern machen")
        warte("Jetzt intern")
        // Die Snackbar liegt über dem unteren Rand; erst wenn sie weg ist, trifft der nächste Tipp.
        fehlt("Jetzt intern")
        assertEquals("intern", ticket("T-1001").anhaenge.first { it.id == 1 }.sichtbarkeit)
        app.onNodeWithText("rechnung.pdf").performScrollTo().performClick()
        warte("Für Kunden sichtbar")
        knopf("Löschen").performClick()
        warte("Anhang löschen?")
        // The last "Löschen" belongs to the confirmation dialog, not to the sheet.
        app.onAllNodesWithText("Löschen").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        warte("Gelöscht")
        fehlt("Anhang löschen?")
        // Both the dialog and the snackbar must be gone before the next attachment is tapped.
        fehlt("Gelöscht")
        assertTrue(ticket("T-1001").anhaenge.none { it.id == 1 })
        // Was der Server nicht erlaubt, bietet das Blatt nicht an.
        app.onAllNodesWithText("fehlerbild.jpg")[0].performScrollTo().performClick()
        warte("Intern machen")
        // For this attachment both actions are shown but disabled.
        knopf("Löschen").assertIsNotEnabled()
        knopf("Intern machen").assertIsNotEnabled()
    }
}

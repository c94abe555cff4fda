/*
 * Creates tickets through the new-ticket screen and checks the records on the server. A customer
 * search test holds back the server's answer to an old query with two latches. It then checks that
 * the late answer does not replace the newer results. The new-customer test goes through the
 * warning for a similar name.
 */
package de.norladex.app

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.ComposeTimeoutException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import java.util.concurrent.CountDownLatch
import org.junit.Test

/** Ein neues Ticket für einen vorhandenen oder einen neuen Kunden. */
class TicketNeuTest : AppTest() {
    /**
     * Opens the new-ticket screen and waits until the customer list has loaded.
     */
    private fun neuesTicket() {
        starten()
        anmelden()
        tippe("Tickets")
        tippe("T+")
        warte("Bäckerei Korn")
    }

    @Test
    fun fuerVorhandenenKunden() {
        neuesTicket()
        tippe("Praxis Dr. Weiß")
        app.onNodeWithText("Worum geht es? *").performTextInput("Drucker einrichten")
        tippe("Ticket anlegen")
        // The new ticket gets number T-1009, is assigned to anna, and belongs to customer id 3.
        warte("T-1009 angelegt")
        warte("Notiz oder Nachricht")
        val neu = server.daten.tickets.last()
        assertEquals("Drucker einrichten", neu.titel)
        assertEquals(3, neu.kundeId)
        assertEquals("anna", neu.zustaendig)
    }

    @Test
    fun spaeteAntwortEinerAlterSucheZaehltNicht() {
        neuesTicket()
        val angekommen = CountDownLatch(1)
        val weiter = CountDownLatch(1)
        // Holds the answer to the query "B" on the server thread: the first latch reports that it
        // arrived, the second releases it.
        server.vorDerAntwort = { if (it.rawQuery == "suche=B") { angekommen.countDown(); weiter.await() } }
        app.onNodeWithText("Suchen — Firma, Name, Telefon …").performTextInput("B")
        // Lets the UI go idle inside the loop so the search request can actually be sent.
        app.waitUntil(10_000) { app.waitForIdle(); angekommen.count == 0L }
        // The search field now shows "B", so it is found by that text and the rest of the name is
        // appended.
        app.onNodeWithText("B").performTextInput("äckerei")
        fehlt("Müller Metallbau")
        // Releases the answer to the old query only after the newer search has narrowed the list.
        weiter.countDown()
        // Die Antwort auf „B“ nennt auch Müller Metallbau; sie kommt zu spät und darf nicht mehr zählen.
        assertThrows(ComposeTimeoutException::class.java) { warte("Müller Metallbau", sekunden = 2) }
        warte("Bäckerei Korn")
    }

    @Test
    fun neuerKundeMitAehnlichemNamen() {
        neuesTicket()
        tippe("Neuer Kunde")
        app.onNodeWithText("Firma").performTextInput("Bäckerei Korn")
        tippe("Kunde anlegen & weiter")
        warte("Gibt es schon – ist es dieser?")
        // Confirms the duplicate warning, so a second customer with the same name is created as id
        // 4.
        tippe("Trotzdem neu anlegen")
        warte("Worum geht es? *")
        app.onNodeWithText("Worum geht es? *").performTextInput("Kasse aufstellen")
        tippe("Ticket anlegen")
        warte("Notiz oder Nachricht")
        assertEquals(2, server.daten.kunden.count { it.name == "Bäckerei Korn" })
        assertEquals(4, server.daten.tickets.last().kundeId)
    }
}

/*
 * UI tests for booking time, each checking what the test server stored. They book fixed and typed
 * minutes and replay a booking made offline. They answer the contract-successor query both ways,
 * run a timer through pause, resume, stop and discard, and check when a timer may start without
 * network. Assertions read the server's list of times directly and fetch its timer through the
 * app's own session.
 */
package de.norladex.app

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import de.norladex.app.daten.Sitzung
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** Zeit buchen, der Timer, die Rückfrage zum Vertrag und die Zeitenliste. */
class ZeitTest : AppTest() {
    private fun knopf(text: String) = app.onNode(hasText(text) and hasClickAction())
    private fun symbol(text: String) = app.onNode(hasContentDescription(text))
    /**
     * Read live from the server's data, so each access sees every booking made so far.
     */
    private val zeiten get() = server.daten.zeiten
    /**
     * The tests expect null here once no timer runs on the server.
     */
    private fun timer() = runBlocking { koin<Sitzung>().api.timer() }

    /** Öffnet "Zeit buchen", sucht und wählt ein Ticket. */
    private fun formularFuer(suche: String, titel: String) {
        starten()
        anmelden()
        tippe("Zeit buchen")
        warte("Ticket, Projekt oder Kunde suchen …")
        app.onNodeWithText("Ticket, Projekt oder Kunde suchen …").performTextInput(suche)
        // Lizenz verlängern must drop out, showing the search has narrowed the list before a
        // ticket is picked.
        fehlt("Lizenz verlängern")
        tippe(titel)
        warte("Ändern")
    }

    @Test
    fun fuenfundvierzigMinutenBuchen() {
        formularFuer("Server", "Server langsam")
        tippe("Vor Ort")
        tippe("45 Min.")
        tippe("Buchen")
        // The first Buchen has no activity, and the expected text is the server's
        // beschreibung_fehlt rejection.
        warte("Bitte kurz eintragen, was gemacht wurde.")
        app.onNodeWithText("Tätigkeit").performTextInput("Datenbank aufgeräumt")
        tippe("Buchen")
        warte("45 Min. gebucht")
        assertEquals(listOf(45), zeiten.map { it.minuten })
        assertEquals("vor_ort", zeiten[0].einsatzart)
        tippe("Zeiten")
        warte("Datenbank aufgeräumt")
        tippe("Diese Woche")
        warte("Datenbank aufgeräumt")
        // zeitraum monat sums this month's bookings of the user, which is 45 since this is the
        // only one.
        assertEquals(45, runBlocking { koin<Sitzung>().api.zeiten("monat") }.minuten)
    }

    @Test
    fun eigeneMinutenUndOhneNetzNachgetragen() {
        formularFuer("Server", "Server langsam")
        // The booking must end as 20 minutes, so the x in 2x0 has to be dropped.
        app.onNodeWithText("Eigene Minuten").performTextInput("2x0")
        app.onNodeWithText("Tätigkeit").performTextInput("Vor Ort geprüft")
        server.anhalten()
        tippe("Buchen")
        warte("Ohne Netz vorgemerkt")
        warte("1 Vorgang wartet")
        server.starten()
        jetztSenden()
        warte("Nachgetragen: 1 Vorgang")
        fehlt("1 Vorgang wartet")
        assertEquals(listOf(20), zeiten.map { it.minuten })
    }

    @Test
    fun rueckfrageZumVertragBeimBuchen() {
        formularFuer("Drucker", "Drucker druckt nicht")
        app.onNodeWithText("Tätigkeit").performTextInput("Toner getauscht")
        tippe("Buchen")
        warte("Nachfolger: Wartung 2027 (WV-2027)")
        warte("Bisher: Wartung 2026 (WV-2026)")
        tippe("Behalten")
        warte("30 Min. gebucht")
        assertEquals(11, zeiten.single().leistung)
        tippe("Zeit buchen")
        app.onNodeWithText("Ticket, Projekt oder Kunde suchen …").performTextInput("Drucker")
        tippe("Drucker druckt nicht")
        app.onNodeWithText("Tätigkeit").performTextInput("Nachgesehen")
        tippe("Buchen")
        // Nachfolger books on service 12. The server then makes 12 the ticket's service and clears
        // the successor, so later bookings there are not asked again.
        tippe("Nachfolger")
        warte("30 Min. gebucht")
        assertEquals(listOf(11, 12), zeiten.map { it.leistung })
    }

    @Test
    fun timerAusDemFormularZaehltPausiertUndStoppt() {
        formularFuer("Server", "Server langsam")
        knopf("Timer starten").performClick()
        warte("Timer läuft")
        warte("T-1002 · Müller Metallbau")
        // Keeps the timer display's semantics as text, so the next wait can see the seconds
        // change.
        val vorher = app.onNode(hasText("00:00:", substring = true)).fetchSemanticsNode().config.toString()
        Thread.sleep(2200)
        app.waitUntil(5_000) { app.onNode(hasText("00:00:", substring = true)).fetchSemanticsNode().config.toString() != vorher }
        symbol("Pause").performClick()
        warte("Pausiert · T-1002")
        app.waitUntil(5_000) { timer()?.pausiert == true }
        symbol("Fortsetzen").performClick()
        app.waitUntil(5_000) { timer()?.pausiert == false }
        tippe("T-1002 · Müller Metallbau")
        warte("TIMER STOPPEN")
        app.onNodeWithText("Beschreibung").performTextInput("Index neu aufgebaut")
        symbol("Stoppen und buchen").performClick()
        // Stopping rounds seconds up to whole minutes, at least 1. After about 3 s, (3 + 59) / 60
        // = 1.
        warte("1 Min. gebucht")
        assertNull(timer())
        assertEquals("Index neu aufgebaut", zeiten.single().beschreibung)
    }

    @Test
    fun timerVomTicketMitEinsatzartUndVerwerfen() {
        starten()
        anmelden()
        ticketVomStart("Server langsam")
        knopf("Timer").performClick()
        tippe("Telefon")
        knopf("Timer starten").performClick()
        warte("Timer läuft")
        assertEquals("telefon", timer()?.einsatzart)
        symbol("Zurück").performClick()
        tippe("T-1002 · Müller Metallbau")
        symbol("Verwerfen").performClick()
        warte("Timer verwerfen?")
        // Takes the last clickable node labelled Verwerfen, which the test expects to be the
        // dialog's confirm button.
        knopf("Verwerfen").let { app.onAllNodes(hasText("Verwerfen") and hasClickAction()).let { it[it.fetchSemanticsNodes().size - 1] } }.performClick()
        warte("Timer verworfen – nichts gebucht")
        assertNull(timer())
        // Discarding removes the server's timer without booking anything.
        assertEquals(0, zeiten.size)
    }

    @Test
    fun timerOhneNetzAufEigenemTicket() {
        starten()
        anmelden()
        ticketVomStart("Server langsam")
        server.anhalten()
        knopf("Timer").performClick()
        knopf("Timer starten").performClick()
        warte("Timer läuft – ohne Netz, wird nachgetragen")
        symbol("Zurück").performClick()
        warte("T-1002 · Müller Metallbau · ohne Netz")
        warte("1 Vorgang wartet")
        server.starten()
        jetztSenden()
        warte("Nachgetragen: 1 Vorgang")
        app.waitUntil(5_000) { timer() != null }
        assertNotEquals(null, timer()?.ticket)
    }

    @Test
    fun ohneNetzKeinTimerAufFremdemTicket() {
        starten()
        anmelden()
        tippe("Tickets")
        tippe("WLAN im Lager")
        warte("Notiz oder Nachricht")
        server.anhalten()
        knopf("Timer").performClick()
        knopf("Timer starten").performClick()
        // WLAN im Lager is opened from the full list rather than the start page, and offline the
        // app must refuse the timer there.
        warte("Ohne Netz lässt sich der Timer nur auf Tickets starten, an denen Sie bereits arbeiten.")
        // Also checks the app's own timer holder, so nothing was started locally.
        assertNull(koin<de.norladex.app.daten.TimerHalter>().timer.value)
    }
}

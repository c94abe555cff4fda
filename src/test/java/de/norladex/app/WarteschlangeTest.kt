/*
 * UI tests for actions kept while offline. A timer is started on one's own ticket with the server
 * stopped, and the queue is sent once the server runs again. The tests check that start and pause
 * are replayed with their timing, that a rejected timer becomes a notice that can be dismissed,
 * and that a contract query on a queued stop can be put off and answered later.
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
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog

/** Was ohne Netz vorgemerkt wurde, wird nachgetragen oder abgewiesen. */
class WarteschlangeTest : AppTest() {
    /**
     * Matches clickable nodes only, so a plain label with the same text is not picked.
     */
    private fun knopf(text: String) = app.onNode(hasText(text) and hasClickAction())
    private fun symbol(text: String) = app.onNode(hasContentDescription(text))

    /** Startet ohne Netz einen Timer auf einem eigenen Ticket und geht zurück zur Startseite. */
    private fun timerOhneNetz(titel: String) {
        starten()
        anmelden()
        ticketVomStart(titel)
        server.anhalten()
        knopf("Timer").performClick()
        knopf("Timer starten").performClick()
        warte("Timer läuft – ohne Netz")
        symbol("Zurück").performClick()
    }

    @Test
    fun startUndPauseWerdenMitIhrerZeitNachgetragen() {
        timerOhneNetz("Server langsam")
        Thread.sleep(2500)
        symbol("Pause").performClick()
        warte("2 Vorgänge warten")
        server.starten()
        jetztSenden()
        warte("Nachgetragen: 2 Vorgänge")
        val stand = runBlocking { koin<Sitzung>().api.timer() }!!
        assertTrue(stand.pausiert)
        // The 2.5 s pass while the server is down. The range holds only if each replayed step says
        // when it happened, which the server reckons as now minus vor_sekunden.
        assertTrue("Sekunden: ${stand.sekunden}", stand.sekunden in 2..5)
        // Die Leiste zeigt nun den Stand des Servers.
        warte("Pausiert · T-1002 · Müller Metallbau", genau = true)
    }

    @Test
    fun abgewiesenerTimerWirdZumHinweis() {
        timerOhneNetz("Server langsam")
        // A locked ticket makes the server refuse the timer start with ticket_gesperrt, whose text
        // is quoted in the expected notice.
        server.daten.tickets.first { it.nummer == "T-1002" }.gesperrt = true
        server.starten()
        // Ohne Zutun gleicht die App alle 30 Sekunden ab.
        warte("Nicht übernommen: Timer auf T-1002 · Müller Metallbau. Dieses Ticket ist abgeschlossen und gesperrt.", sekunden = 60)
        fehlt("T-1002 · Müller Metallbau · ohne Netz")
        tippe("Gelesen")
        fehlt("Nicht übernommen")
    }

    @Test
    fun rueckfrageZuEinemVorgemerktenStoppSpaeterUndBehalten() {
        timerOhneNetz("Drucker druckt nicht")
        tippe("T-1001 · Bäckerei Korn · ohne Netz")
        app.onNodeWithText("Beschreibung").performTextInput("Walze gereinigt")
        symbol("Stoppen und buchen").performClick()
        warte("Ohne Netz gestoppt")
        server.starten()
        jetztSenden()
        warte("Nachfolger: Wartung 2027 (WV-2027)")
        // "Später": der Dialog wird weggeschickt, der Vorgang bleibt liegen.
        runOnUi { ShadowDialog.getLatestDialog().onBackPressed() }
        fehlt("Nachfolger: Wartung 2027")
        warte("1 Vorgang wartet")
        // The server keeps answers per request id only for 2xx, so the action refused with the 409
        // query can be sent again and asks anew, which Behalten then answers.
        tippe("Jetzt senden")
        tippe("Behalten")
        warte("Nachgetragen: 1 Vorgang")
        // Behalten books on the current service 11, not on the successor.
        assertEquals(listOf(11), server.daten.zeiten.map { it.leistung })
        assertEquals("Walze gereinigt", server.daten.zeiten.single().beschreibung)
    }

    private fun runOnUi(block: () -> Unit) = app.runOnUiThread(block)
}

/*
 * Calls Api directly, without the UI, to check how HTTP results become ApiFehler and which headers
 * go out. Most calls go to the per-test server. Festantwort starts a small local JDK HttpServer
 * that returns one fixed status and body and keeps the headers of the last request. Its instances
 * are stopped at the end of each test that uses them. fehler runs a call and returns the ApiFehler
 * it throws. If the call succeeds, fehler throws an AssertionError instead.
 */
package de.norladex.app

import com.sun.net.httpserver.HttpServer
import de.norladex.app.daten.Api
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Buchungsziel
import de.norladex.app.daten.NeuerKunde
import de.norladex.app.daten.TicketKurz
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** Die Fehlerabbildung und die Kopfzeilen, auf denen jeder Aufruf der Api ruht. */
class ApiTest : AppTest() {
    /**
     * The trailing lambda hands the Api the fixed schluessel on each call; null there means no
     * key.
     */
    private fun api(basis: String = server.basisUrl, schluessel: String? = null) = Api(basis, null) { schluessel }

    /**
     * The AssertionError is not an ApiFehler, so it escapes the catch and fails the test when the
     * call succeeds.
     */
    private fun fehler(block: suspend () -> Unit): ApiFehler = runBlocking {
        try { block(); throw AssertionError("kein ApiFehler") } catch (e: ApiFehler) { e }
    }

    /**
     * Logs in as anna through the Api and returns the issued key; the !! fails the test if none
     * comes back.
     */
    private fun angemeldet() = runBlocking { api().anmelden("anna", "anna123", "Test", false, "") }.schluessel!!

    /** Ein Server, der immer dasselbe antwortet und die Kopfzeilen der letzten Anfrage festhält. */
    private class Festantwort(val status: Int, val koerper: String) {
        /**
         * Overwritten on every request, so it only ever holds the headers of the most recent one.
         */
        var koepfe: Map<String, List<String>> = emptyMap()
        /**
         * Port 0 on the loopback address lets the system pick a free port; basis reads it back.
         */
        val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { a ->
                koepfe = a.requestHeaders.toMap()
                val bytes = koerper.toByteArray()
                a.responseHeaders.add("Content-Type", "application/json")
                // Length -1 tells HttpServer there is no body, which is what the empty 503 case
                // sends.
                a.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                a.responseBody.use { it.write(bytes) }
            }
            start()
        }
        val basis get() = "http://127.0.0.1:${server.address.port}"
    }

    @Test
    fun ohneVerbindung() {
        // The server is stopped before the call, so no HTTP status exists and the error carries
        // status 0.
        server.anhalten()
        val e = fehler { api().gruss() }
        assertEquals("keine_verbindung", e.code)
        assertEquals(0, e.status)
        assertEquals("Keine Verbindung zu TimeFlow24. Bitte Netz prüfen und erneut versuchen.", e.message)
    }

    @Test
    fun fehlerkoerperMitCodeTextStatusRueckfrageFeldUndKunden() {
        val a = api(schluessel = angemeldet())
        // Creating an existing customer yields 409 with code kunde_vorhanden and the list of
        // matching customers.
        val doppelt = fehler { a.kundeAnlegen(NeuerKunde(firma = "Bäckerei Korn"), false, null) }
        assertEquals("kunde_vorhanden", doppelt.code)
        assertEquals(409, doppelt.status)
        assertEquals(listOf("Bäckerei Korn"), doppelt.kunden.map { it.name })
        // This booking returns a follow-up question naming a contract as its target instead of a
        // plain error.
        val vertrag = fehler { a.zeitBuchen(Buchungsziel("ticket", TicketKurz("T-1001")), 30, "x", "remote", "", null) }
        assertTrue(vertrag.istRueckfrage)
        assertEquals("Wartung 2027 (WV-2027)", vertrag.rueckfrage?.ziel)
        // A blank title is rejected with the field name titel and a message meant for the user.
        val titel = fehler { a.ticketAnlegen(1, " ", "", "mittel", false, null) }
        assertEquals("titel", titel.feld)
        assertEquals("Bitte kurz eintragen, worum es geht.", titel.message)
        // A key the server does not know must set anmeldungUngueltig.
        val ohne = fehler { api(schluessel = "falsch").ich() }
        assertTrue(ohne.anmeldungUngueltig)
    }

    @Test
    fun unlesbareAntworten() {
        // A 200 response with unparsable JSON maps to antwort_unlesbar.
        val kaputt = Festantwort(200, "{kein json")
        assertEquals("antwort_unlesbar", fehler { api(kaputt.basis).start() }.code)
        val leer = Festantwort(503, "")
        // An empty 503 has no error body, so the code falls back to unbekannt and the message
        // shows the status 503.
        val e = fehler { api(leer.basis).start() }
        assertEquals("unbekannt", e.code)
        assertEquals(503, e.status)
        assertEquals("Das hat nicht geklappt (Fehler 503).", e.message)
        kaputt.server.stop(0); leer.server.stop(0)
    }

    @Test
    fun schluesselNurWoVerlangtUndAnfrageIdWoGegeben() {
        // One body serves both calls; it contains a ticket object so that ticketMitarbeit can read
        // a result.
        val fest = Festantwort(200, """{"ticket":{"nummer":"T-1"}}""")
        runBlocking { api(fest.basis, "k1").gruss() }
        // gruss sends no Authorization header even though a key is available.
        assertNull(fest.koepfe["Authorization"])
        runBlocking { api(fest.basis, "k1").ticketMitarbeit("T-1", "id-7") }
        assertEquals(listOf("Bearer k1"), fest.koepfe["Authorization"])
        assertEquals(listOf("id-7"), fest.koepfe["X-anfrage-id"])
        fest.server.stop(0)
        // Dieselbe Anfrage-Id bucht beim Ersatzserver nur einmal.
        val a = api(schluessel = angemeldet())
        val ziel = Buchungsziel("ticket", TicketKurz("T-1002"))
        val erste = runBlocking { a.zeitBuchen(ziel, 15, "Prüfung", "remote", "", "gleich") }
        val zweite = runBlocking { a.zeitBuchen(ziel, 15, "Prüfung", "remote", "", "gleich") }
        assertEquals(erste.id, zweite.id)
        assertEquals(1, server.daten.zeiten.size)
    }
}

package de.norladex.app

import android.app.Application
import android.content.Intent
import org.junit.Assert.assertEquals
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import de.norladex.app.stubs.Ersatzserver
import de.norladex.app.stubs.geraetEinrichten
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.mp.KoinPlatform
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import android.os.Looper
import org.robolectric.annotation.Config
import java.io.File
import java.net.ServerSocket

/**
 * Grundlage der Tests: die App wie auf dem Gerät gestartet (TimeFlowApp aus dem Manifest, dann
 * MainActivity), gegen einen frischen Ersatzserver je Test.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    @get:Rule val app = createEmptyComposeRule()

    lateinit var server: Ersatzserver
    private val szenarien = mutableListOf<ActivityScenario<MainActivity>>()

    @Before
    fun serverStarten() {
        server = Ersatzserver.aus(File("stubs/daten.json"), port).starten()
        geraetEinrichten()
    }

    @After
    fun aufraeumen() {
        szenarien.forEach { it.close() }
        server.anhalten()
        stopKoin()
    }

    /** Öffnet MainActivity, wie das Antippen des App-Symbols. */
    fun starten(): ActivityScenario<MainActivity> = ActivityScenario.launch(MainActivity::class.java).also { szenarien += it }

    /** Beendet die App und startet sie neu; gespeicherte Werte bleiben. */
    fun neuStarten(): ActivityScenario<MainActivity> {
        szenarien.forEach { it.close() }
        szenarien.clear()
        stopKoin()
        ApplicationProvider.getApplicationContext<Application>().onCreate()
        return starten()
    }

    inline fun <reified T : Any> koin(): T = KoinPlatform.getKoin().get()

    /** Wartet, bis [text] erscheint, und gibt den Knoten zurück. */
    fun warte(text: String, genau: Boolean = false, sekunden: Long = 15): SemanticsNodeInteraction {
        app.waitUntil(sekunden * 1000) {
            app.onAllNodes(hasText(text, substring = !genau, ignoreCase = true), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()
        }
        return app.onAllNodes(hasText(text, substring = !genau, ignoreCase = true), useUnmergedTree = true)[0]
    }

    /** Wartet, bis kein Knoten mehr [text] enthält. */
    fun fehlt(text: String) = app.waitUntil(10_000) { app.onAllNodes(hasText(text, substring = true), useUnmergedTree = true).fetchSemanticsNodes().isEmpty() }

    fun tippe(text: String) = warte(text, genau = true).performClick()

    /** Meldet über den Anmeldebildschirm an und wartet auf [bis], sonst auf die Hauptansicht. */
    fun anmelden(benutzer: String = "anna", passwort: String = "${benutzer}123", merken: Boolean = false, bis: String = "Hallo, ") {
        warte("Benutzername")
        app.onNodeWithText("Benutzername").performTextInput(benutzer)
        app.onNodeWithText("Passwort").performTextInput(passwort)
        if (merken) tippe("Auf diesem Gerät angemeldet bleiben")
        tippe("Anmelden")
        warte(bis)
    }

    /** Die Adresse, die die App zuletzt zum Ansehen geöffnet hat (Browser, Betrachter). */
    fun geoeffneteAdresse(): String? {
        val absicht = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, absicht.action)
        return absicht.dataString
    }

    /** Tippt "Jetzt senden", falls der Abgleich alle 30 Sekunden nicht schon zuvorkam. */
    fun jetztSenden() {
        runCatching { app.onNode(hasText("Jetzt senden"), useUnmergedTree = true).performClick() }
    }

    /** Öffnet ein eigenes Ticket von der Startseite, sobald sie fertig geladen ist. */
    fun ticketVomStart(titel: String) {
        warte("Neue Tickets · 3")
        app.onAllNodes(hasText(titel), useUnmergedTree = true)[0].performScrollTo().performClick()
        warte("Notiz oder Nachricht")
    }

    /**
     * Schaltet die Uhr der Oberfläche für [block] auf Handbetrieb: manche Dialoge werden unter
     * Robolectric nie ruhig. [schritt] rückt dann Bild für Bild vor.
     */
    fun vonHand(block: () -> Unit) {
        app.mainClock.autoAdvance = false
        try { block() } finally { app.mainClock.autoAdvance = true }
    }

    fun schritt(bilder: Int = 20) = repeat(bilder) {
        app.mainClock.advanceTimeByFrame()
        shadowOf(Looper.getMainLooper()).idle()
    }

    companion object {
        val port = ServerSocket(0).use { it.localPort }

        @BeforeClass @JvmStatic
        fun adresse() {
            System.setProperty("timeflow24.server", "http://127.0.0.1:$port")
        }
    }
}

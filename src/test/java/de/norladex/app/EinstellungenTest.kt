/*
 * Drives the settings screens after a login and checks their effect both on screen and on the
 * server. einstellungen() starts the app, logs in and opens an optional subpage. serverStand()
 * reads the stored settings back through the app's own Api from Koin. Toggle switches are
 * addressed by their position among all toggleable nodes. The order of those indices is therefore
 * a fixed part of these tests.
 */
package de.norladex.app

import android.Manifest
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import de.norladex.app.daten.Sitzung
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Abmelden und die Einstellungen. */
class EinstellungenTest : AppTest() {
    /**
     * A getter rather than a stored value, so it reads the application context only when a test
     * uses it.
     */
    private val anwendung get() = ApplicationProvider.getApplicationContext<android.app.Application>()

    /**
     * With merken true the login survives neuStarten, which the appearance test relies on.
     */
    private fun einstellungen(unterseite: String? = null, merken: Boolean = false) {
        starten()
        anmelden(merken = merken)
        tippe("Einstellungen")
        unterseite?.let { tippe(it) }
    }

    /**
     * Reads the settings the server stored, so the waits below only finish once the change has
     * really been saved.
     */
    private fun serverStand() = runBlocking { koin<Sitzung>().api.einstellungen() }

    @Test
    fun abmeldenNachRueckfrage() {
        einstellungen()
        tippe("Abmelden")
        warte("Dann erscheinen keine Benachrichtigungen mehr für Sie.")
        // After the confirmation opens, two nodes read "Abmelden"; the last one found is tapped,
        // not the settings entry tapped before.
        app.onAllNodesWithText("Abmelden").let { it[it.fetchSemanticsNodes().size - 1] }.performClick()
        // Ein leerer Anmeldebildschirm: ein altes Passwort im Feld ließe diese Anmeldung scheitern.
        anmelden()
        warte("Hallo, Anna")
    }

    @Test
    fun benachrichtigungsartWirdSofortGespeichert() {
        einstellungen("Benachrichtigungen")
        warte("Zuweisungen")
        // The fourth toggle starts off; after one tap the test waits until the server reports
        // zuweisungen as on, and the switch must stay on.
        app.onAllNodes(isToggleable())[3].assertIsOff().performClick()
        app.waitUntil(10_000) { serverStand().benachrichtigungen.first { it.kennung == "zuweisungen" }.an }
        app.onAllNodes(isToggleable())[3].assertIsOn()
    }

    @Test
    fun benachrichtigungsartBeiFehlerZurueck() {
        einstellungen("Benachrichtigungen")
        warte("Zuweisungen")
        // With the server stopped, the save fails with a connection error, and the second toggle
        // must spring back to on.
        server.anhalten()
        app.onAllNodes(isToggleable())[1].assertIsOn().performClick()
        warte("Keine Verbindung zu TimeFlow24.")
        app.onAllNodes(isToggleable())[1].assertIsOn()
    }

    @Test
    fun nurBestimmteKunden() {
        einstellungen("Benachrichtigungen")
        warte("Nur bestimmte Kunden")
        // Clock advanced by hand because this dialog never goes idle; each schritt moves 20 frames
        // ahead so the next node exists.
        vonHand {
            app.onNodeWithText("Nur bestimmte Kunden").performClick()
            schritt()
            app.onNodeWithText("Bäckerei Korn").performClick()
            schritt()
            app.onNodeWithText("Übernehmen (1)").performClick()
            schritt()
        }
        warte("1 Kunde ausgewählt")
        // The server must store that not all customers are wanted and that the selection is
        // exactly the id 1.
        app.waitUntil(10_000) { serverStand().kunden.let { !it.alle && it.auswahl == listOf(1) } }
    }

    @Test
    fun geraeteSchalterFragtNachDerErlaubnisOderOeffnetDieEinstellungen() {
        val szenario = starten()
        anmelden()
        tippe("Einstellungen")
        warte("Auf diesem Handy ausgeschaltet")
        tippe("Benachrichtigungen")
        // The first toggle is the device switch; it is off without the notification permission, so
        // tapping it must request POST_NOTIFICATIONS.
        app.onAllNodes(isToggleable())[0].assertIsOff().performClick()
        szenario.onActivity { a ->
            assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(a).lastRequestedPermission.requestedPermissions)
        }
        shadowOf(anwendung).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Pausing and resuming the activity makes the app read the newly granted permission, after
        // which the switch shows on.
        szenario.moveToState(androidx.lifecycle.Lifecycle.State.STARTED)
        szenario.moveToState(androidx.lifecycle.Lifecycle.State.RESUMED)
        // Once the switch is on, a tap opens the system notification settings for this package in
        // a new task.
        app.onAllNodes(isToggleable())[0].assertIsOn().performClick()
        val absicht = shadowOf(anwendung).nextStartedActivity
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, absicht.action)
        assertEquals("de.norladex.app", absicht.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertTrue(absicht.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun darstellungBleibtNachDemNeustart() {
        einstellungen("Darstellung", merken = true)
        // The chosen dark mode must still be selected after a restart with a remembered login.
        tippe("Dunkel")
        neuStarten()
        tippe("Einstellungen")
        warte("Dunkel", genau = true)
    }

    @Test
    fun infoZeigtVersionUndServer() {
        einstellungen("Info")
        // Shows version 1.10 with build 13 and the server's host and port, taken from the address
        // set in AppTest.
        warte("1.10 (Build 13)")
        warte("127.0.0.1:$port")
    }
}

/*
 * Runs the login flow in the real app under Robolectric against the per-test server from AppTest.
 * Most tests call starten() and then drive the screen through warte, tippe and anmelden. Some
 * first change server.daten or server.uhr, and the app picks those changes up on its next request.
 * The greeting tests check whether the logo gets a click action. The code tests use
 * server.letzterCode, so they must run after the first login step has made the server issue a
 * code.
 */
package de.norladex.app

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test
import java.time.Instant

/** Gruß, Registrierung, Anmeldung mit Passwort und mit zweitem Schritt. */
class AnmeldungTest : AppTest() {
    /**
     * Matches the logo node by its content description alone, so each test can combine it with
     * hasClickAction or check that the click action is missing.
     */
    private val logo = hasContentDescription("TimeFlow24")

    /** Meldet ben an, der einen zweiten Schritt mit Code braucht. */
    private fun codeSchritt() {
        // Logs in as ben, who needs a code step, and waits for the code screen instead of the main
        // view, leaving the flow in the second step.
        starten()
        anmelden("ben", bis = "Wir haben einen Code")
    }

    @Test
    fun grussMitDemLogoDesServers() {
        starten()
        // Waits until the logo carries a click action, which the tests expect when the server's
        // greeting provides a logo.
        app.waitUntil(15_000) { app.onAllNodes(logo and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(logo and hasClickAction()).performClick()
        warte("Willkommen bei Muster IT.")
        warte("Muster IT GmbH")
    }

    @Test
    fun ohneLogoDesServersDasEigene() {
        // Replaces the greeting before the app starts: with an empty logo the app must show its
        // own logo without a click action.
        server.daten.gruss = JsonObject(mapOf("logo" to JsonPrimitive(""), "text" to JsonPrimitive("Hallo")))
        starten()
        warte("Anmelden", genau = true)
        // Lets pending work settle first, so the check for a missing click action does not pass
        // before the greeting has even been loaded.
        app.waitForIdle()
        app.onNode(logo).assert(SemanticsMatcher.keyNotDefined(androidx.compose.ui.semantics.SemanticsActions.OnClick))
    }

    @Test
    fun registrierenOeffnetDieSeiteImBrowser() {
        starten()
        tippe("Kostenlos auf der Website registrieren")
        // The link opens the server's base address plus /register/; geoeffneteAdresse also fails
        // unless the intent is ACTION_VIEW.
        assertEquals("http://127.0.0.1:$port/register/", geoeffneteAdresse())
    }

    @Test
    fun anmeldenMitPasswortOhneMerkenGiltNurBisZumNeustart() {
        starten()
        anmelden()
        warte("Hallo, Anna")
        // Without "angemeldet bleiben" the session must not survive the restart, so the login
        // screen appears again.
        neuStarten()
        warte("Anmelden", genau = true)
        // Nach einer Anmeldung auf diesem Gerät fällt der Hinweis aufs Registrieren weg.
        app.onAllNodes(hasText("Kostenlos auf der Website registrieren")).assertCountEquals(0)
    }

    @Test
    fun leereFelderUndFalschesPasswortMelden() {
        starten()
        tippe("Anmelden")
        warte("Bitte Benutzername und Passwort eingeben.")
        // The fields are still empty from the first tap, so this fills user anna with a wrong
        // password and expects the mismatch message.
        anmelden(passwort = "falsch", bis = "Benutzername oder Passwort stimmt nicht.")
    }

    @Test
    fun zweiterSchrittMitDemCodeDesServers() {
        codeSchritt()
        warte("Wir haben einen Code an ben@muster-it.example geschickt.")
        // The field keeps only digits: "12a34-5" becomes "12345", and five digits are too few for
        // the confirm step that follows.
        app.onNodeWithText("Code").performTextInput("12a34-5")
        app.onNodeWithText("Code").assertTextContains("12345")
        tippe("Bestätigen")
        warte("Bitte den sechsstelligen Code eingeben.")
        app.onNodeWithText("Code").performTextClearance()
        // Of the four extra nines only two stay in the field, so the input length is capped.
        app.onNodeWithText("Code").performTextInput(server.letzterCode + "9999")
        app.onNodeWithText("Code").assertTextContains(server.letzterCode + "99")
        app.onNodeWithText("Code").performTextClearance()
        app.onNodeWithText("Code").performTextInput(server.letzterCode)
        tippe("Bestätigen")
        warte("Hallo, Ben")
    }

    @Test
    fun veralteteMarkeFuehrtZurueckZumPasswort() {
        codeSchritt()
        // Moves the server clock eleven minutes ahead; the code is still correct, but the token
        // from the first step is treated as expired and the app returns to the password screen.
        val spaeter = Instant.now().plusSeconds(11 * 60)
        server.uhr = { spaeter }
        app.onNodeWithText("Code").performTextInput(server.letzterCode)
        tippe("Bestätigen")
        warte("Die Anmeldung ist abgelaufen.")
        warte("Anmelden", genau = true)
        warte("Passwort", genau = true)
    }

    @Test
    fun zurueckAusDemCodeSchritt() {
        codeSchritt()
        tippe("Zurück")
        warte("Anmelden", genau = true)
        // Going back from the code step keeps the username that was typed.
        app.onNodeWithText("Benutzername").assertTextContains("ben")
    }
}

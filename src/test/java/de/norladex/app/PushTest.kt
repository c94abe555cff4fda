/*
 * Delivers push messages straight to PushDienst and checks the notifications posted through
 * Robolectric's NotificationManager shadow. The messages are empty bundles, so the titles come
 * from events the app loads from the server. angemeldet() first drains the existing events, so
 * later checks see only new ones. The token test shows that a token received before login reaches
 * the server once the user logs in.
 */
package de.norladex.app

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

/** Eine Push-Nachricht an PushDienst und das gemeldete Token. */
class PushTest : AppTest() {
    private val anwendung get() = ApplicationProvider.getApplicationContext<android.app.Application>()
    /**
     * All notifications posted so far, read afresh on each access.
     */
    private val meldungen get() = shadowOf(anwendung.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    /**
     * Grants the permission before each test; otherwise no notification could be posted.
     */
    @Before
    fun erlauben() = shadowOf(anwendung).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

    /**
     * Creates the service through Robolectric and hands it a message with no data.
     */
    private fun push() = Robolectric.setupService(PushDienst::class.java).onMessageReceived(RemoteMessage(Bundle()))

    /** Meldet an und wartet, bis die App ihren Stand der Ereignisse kennt. */
    private fun angemeldet() {
        starten()
        anmelden()
        // Pushes repeatedly until one push posts nothing, so every event already on the server
        // counts as seen.
        app.waitUntil(10_000) { server.daten.ereignisse.isNotEmpty() && push().let { meldungen.isEmpty() } }
    }

    @Test
    fun zweiNeueEreignisse() {
        angemeldet()
        server.ereignis("kundenantwort", "Antwort von Paul Korn", "Danke!", "T-1001", fuer = "anna")
        server.ereignis("neues_ticket", "Neues Ticket", "Kasse piept")
        push()
        // Sorted, because the order in which the two notifications are posted is not checked.
        assertEquals(listOf("Antwort von Paul Korn", "Neues Ticket"), meldungen.map { shadowOf(it).contentTitle.toString() }.sorted())
        // Tapping a notification must lead into MainActivity.
        val ziel = shadowOf(meldungen[0].contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, ziel.component?.className)
    }

    @Test
    fun sechsNeueEreignisseGebenVierUndEineZusammenfassung() {
        angemeldet()
        // Six new events give five notifications: four single ones plus a summary for the
        // remaining 6 - 4 = 2.
        repeat(6) { server.ereignis("neues_ticket", "Neues Ticket $it", "Text $it") }
        push()
        assertEquals(5, meldungen.size)
        assertEquals(1, meldungen.count { shadowOf(it).contentText.toString() == "Und 2 weitere Benachrichtigungen" })
    }

    @Test
    fun ohneAnmeldungNurEinHinweis() {
        starten()
        warte("Anmelden", genau = true)
        // Without a login, a push gives only one general hint.
        push()
        assertEquals(listOf("Es gibt Neues in TimeFlow24"), meldungen.map { shadowOf(it).contentTitle.toString() })
    }

    @Test
    fun tokenGehtNachDerAnmeldungAnDenServer() {
        starten()
        // The token arrives before the login, yet it must reach the server for anna afterwards.
        Robolectric.setupService(PushDienst::class.java).onNewToken("geraet-token")
        anmelden()
        app.waitUntil(10_000) { server.pushToken["anna"] == listOf("geraet-token") }
    }
}

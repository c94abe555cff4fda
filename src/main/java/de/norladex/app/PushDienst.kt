package de.norladex.app

import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

class PushDienst : FirebaseMessagingService() {
    override fun onNewToken(token: String) = runBlocking { pushTokenMelden(token) }

    /**
     * Firebase calls this off the main thread, so the blocking fetch below waits here until events
     * arrive.
     */
    override fun onMessageReceived(message: RemoteMessage) {
        // Ohne Anmeldung kein Abruf, also nur ein Hinweis ohne Inhalt.
        if (!kannEreignisseAbrufen()) {
            Meldungen.zeigeOhneInhalt(this)
            return
        }
        // Der Inhalt wird nicht aus der Push-Nachricht genommen, sondern neu abgerufen.
        Meldungen.zeige(this, runBlocking { neueEreignisse() })
    }

    companion object {
        /** Holt das FCM-Token und meldet es der Sitzung. */
        fun tokenAnfordern() {
            // The token arrives asynchronously; reporting runs on IO in a scope tied to no
            // lifecycle.
            FirebaseMessaging.getInstance().token.addOnSuccessListener { token ->
                CoroutineScope(Dispatchers.IO).launch { pushTokenMelden(token) }
            }
        }
    }
}

/*
 * Shows events as Android notifications on the channel KANAL, which kanalAnlegen creates and which
 * must exist before posts appear on Android 8 and later. zeige and zeigeOhneInhalt both check
 * erlaubt first and return silently without permission, then build every notification through
 * bauen. Fixed or content-derived IDs make repeated posts replace earlier ones instead of
 * stacking.
 */
package de.norladex.app

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.compose.ui.graphics.toArgb
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import de.norladex.app.daten.Ereignis
import de.norladex.app.ui.marke

/** Zeigt Ereignisse als Android-Benachrichtigungen. */
object Meldungen {
    private const val KANAL = "ereignisse"

    /**
     * Caps the individual notifications per zeige call; any further events are folded into one
     * summary notification.
     */
    private const val MAX_EINZELN = 4

    fun kanalAnlegen(context: Context) {
        val kanal =
            NotificationChannel(KANAL, "Benachrichtigungen", NotificationManager.IMPORTANCE_DEFAULT)
                .apply { description = "Neue Tickets, Antworten von Kunden, Zuweisungen" }
        context.getSystemService(NotificationManager::class.java)
            ?.createNotificationChannel(kanal)
    }

    /**
     * Below Android 13 no runtime permission exists for notifications, so this is true there
     * without any check.
     */
    private fun erlaubt(context: Context) = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /**
     * Tapping opens MainActivity; SINGLE_TOP reuses an instance already on top, and request code 0
     * means all notifications share one PendingIntent.
     */
    private fun bauen(context: Context, titel: String, text: String): Notification =
        NotificationCompat.Builder(context, KANAL)
            .setSmallIcon(R.drawable.ic_meldung)
            .setColor(marke.toArgb())
            .setContentTitle(titel)
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setContentIntent(
                PendingIntent.getActivity(
                    context,
                    0,
                    Intent(context, MainActivity::class.java).addFlags(
                        Intent.FLAG_ACTIVITY_SINGLE_TOP,
                    ),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
            .setAutoCancel(true)
            .build()

    /** Nur ein Hinweis ohne Inhalt, solange ohne Anmeldung nichts abgerufen werden kann. */
    fun zeigeOhneInhalt(context: Context) {
        if (!erlaubt(context)) return
        val meldung = bauen(
            context,
            titel = "Es gibt Neues in TimeFlow24",
            text = "Zum Ansehen bitte anmelden.",
        )
        // The constant ID means a new hint replaces the previous one.
        NotificationManagerCompat.from(context).notify("ohne-inhalt".hashCode(), meldung)
    }

    fun zeige(context: Context, ereignisse: List<Ereignis>) {
        if (ereignisse.isEmpty() || !erlaubt(context)) return
        val stelle = NotificationManagerCompat.from(context)
        for (e in ereignisse.take(MAX_EINZELN)) {
            // Yields the ticket line and the non-blank text separated by a newline, or an empty
            // string if both are absent.
            val zeile = listOfNotNull(
                e.ticket?.let { "${it.nummer} · ${it.titel}" },
                e.text.takeIf { it.isNotBlank() },
            ).joinToString("\n")
            stelle.notify(
                "${e.art}${e.zeit}${e.ticket?.let { "${it.nummer} · ${it.titel}" }}".hashCode(),
                bauen(context, e.titel, zeile),
            )
        }
        // With 6 events, 4 are shown and rest is 2, giving "Und 2 weitere Benachrichtigungen";
        // with 3 events rest is -1 and no summary is posted.
        val rest = ereignisse.size - MAX_EINZELN
        if (rest > 0) {
            stelle.notify(
                "rest".hashCode(),
                bauen(context, "TimeFlow24", if (rest == 1) "Und 1 weitere Benachrichtigung" else "Und $rest weitere Benachrichtigungen"),
            )
        }
    }
}

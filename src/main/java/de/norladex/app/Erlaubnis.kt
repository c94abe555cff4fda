package de.norladex.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat

/** Die Erlaubnis, Benachrichtigungen zu zeigen. */
object Erlaubnis {
    /** Fragt nach POST_NOTIFICATIONS; null, solange keine Activity fragen kann. */
    var anfragen: (() -> Unit)? = null

    /** Dürfen auf diesem Gerät Benachrichtigungen erscheinen? */
    fun erteilt(context: Context): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) ==
        PackageManager.PERMISSION_GRANTED

    /** Öffnet die Benachrichtigungs-Einstellungen der App. */
    fun einstellungenOeffnen(context: Context) {
        context.startActivity(
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

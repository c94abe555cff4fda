package de.norladex.app

import android.app.Application
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import java.security.MessageDigest
import java.util.Calendar
import java.util.Locale

class TimeFlowApp : Application() {
  override fun onCreate() {
    super.onCreate()
    Meldungen.kanalAnlegen(this)
    val speicher = KeystoreSpeicher(this)
    // A second store under its own name keeps the supply apart from the session store above.
    val vorrat = KeystoreSpeicher(this, "timeflow24_vorrat")

    // Lesbarer Anzeigename aus Hersteller und Modell, leere Teile fallen weg,
    // jeder Teil beginnt mit einem Grossbuchstaben.
    val geraeteName = listOf(Build.MANUFACTURER, Build.MODEL)
      .filter { it.isNotBlank() }
      .joinToString(" ") { it.replaceFirstChar { c -> c.uppercase(Locale.ROOT) } }

    // The year is read once here and stays fixed until the process starts again.
    appStarten(
      Plattform(
        // Die Adresse des Servers; die Einstellung "timeflow24.server" zeigt auf einen anderen.
        basisUrl = System.getProperty("timeflow24.server") ?: "https://norladex.de",
        speicher = speicher,
        geraetename = geraeteName,
        geraeteKennung = geraeteKennung(),
        versionscode = BuildConfig.VERSION_CODE,
        versionsname = BuildConfig.VERSION_NAME,
        pushAnfordern = PushDienst.Companion::tokenAnfordern,
        meldungenErlaubt = { Erlaubnis.erteilt(this) },
        // Die Funktion ist null, solange die App nichts fragen darf.
        meldungenEinschalten = { Erlaubnis.anfragen?.invoke() },
        // Oeffnet die Einstellungen der eigenen App.
        meldungenVerwalten = { Erlaubnis.einstellungenOeffnen(this) },
        // Hochfahrzaehler des Systems; null, wenn er nicht gelesen werden kann.
        neustartKennung = {
          runCatching { Settings.Global.getInt(contentResolver, "boot_count").toString() }.getOrNull()
        },
        jahr = Calendar.getInstance().get(Calendar.YEAR),
        updateInstallieren = Vertrieb.updateInstallieren(this),
        vorrat = vorrat,
        // Monotone Zeit seit dem Hochfahren.
        betriebszeitMillis = { SystemClock.elapsedRealtime() },
      )
    )
  }

  /**
   * Eine stabile Kennung fuer diese App-Installation. Die ANDROID_ID wird nicht im Klartext
   * geschickt, sondern mit dem Paketnamen verbunden und als SHA-256 gehasht. Fehlt sie oder
   * tritt ein Fehler auf, kommt ein leerer Wert.
   */
  private fun geraeteKennung(): String = runCatching {
    // A null id becomes empty, so the blank check below covers both cases.
    val ssaid = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    // A blank id yields an empty value instead of a hash of only the package name, which would be
    // the same on every device.
    if (ssaid.isBlank()) ""
    else MessageDigest.getInstance("SHA-256").digest("$packageName:$ssaid".toByteArray())
      .joinToString("") { "%02x".format(it) }
  }.getOrDefault("")
}

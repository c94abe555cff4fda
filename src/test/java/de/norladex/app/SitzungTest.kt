/*
 * Checks what the start decides from the stored session: the login screen, the main view after a
 * remembered login, offline continuation, and a dropped session after a device reboot.
 */
package de.norladex.app

import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import org.junit.Test

/** Der Start prüft die Sitzung. */
class SitzungTest : AppTest() {
    @Test
    fun startZeigtAnmeldung() {
        starten()
        warte("Anmelden", genau = true)
        warte("Kostenlos auf der Website registrieren")
    }

    @Test
    fun gemerkteAnmeldungFuehrtBeimNeustartInDieHauptansicht() {
        starten()
        anmelden(merken = true)
        neuStarten()
        warte("Hallo, Anna")
    }

    @Test
    fun ohneNetzGehtEsMitDemGemerktenBenutzerWeiter() {
        starten()
        anmelden(merken = true)
        // The server is stopped before the restart, yet the remembered user still reaches the main
        // view.
        server.anhalten()
        neuStarten()
        warte("Hallo, Anna")
    }

    @Test
    fun nachDemNeustartDesHandysIstDieAnmeldungWeg() {
        val resolver = ApplicationProvider.getApplicationContext<android.app.Application>().contentResolver
        // The boot counter changes from 1 to 2 between login and restart, which the app treats as
        // a phone reboot; it then drops the remembered login.
        Settings.Global.putInt(resolver, "boot_count", 1)
        starten()
        anmelden(merken = true)
        Settings.Global.putInt(resolver, "boot_count", 2)
        neuStarten()
        warte("Das Handy wurde neu gestartet.")
        warte("Anmelden", genau = true)
    }
}

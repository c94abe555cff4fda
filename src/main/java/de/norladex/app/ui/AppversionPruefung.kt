package de.norladex.app.ui

import androidx.compose.runtime.MutableState
import de.norladex.app.Plattform
import de.norladex.app.daten.ApiFehler
import de.norladex.app.daten.Appversion
import de.norladex.app.daten.Sitzung
import kotlinx.coroutines.delay

/**
 * Fragt die Versionen leise beim Dienst ab: der erste Lauf sofort, danach
 * alle zehn Minuten. Ein Fehler erzeugt nie einen Hinweis.
 */
suspend fun appversionPruefung(
    sitzung: Sitzung,
    plattform: Plattform,
    update: MutableState<Appversion?>,
) {
    while (true) {
        try {
            val stand = sitzung.api.appversion(plattform.versionsPfad)
            // Null clears an earlier hint. With a store address, only a build below
            // mindestVersionscode gets one.
            update.value =
                if (stand.verfuegbar &&
                    stand.versionscode > plattform.versionscode &&
                    (plattform.storeAdresse == null ||
                        stand.mindestVersionscode > plattform.versionscode)
                ) {
                    stand
                } else {
                    null
                }
        } catch (fehler: ApiFehler) {
            // still: Kein Netz darf keinen Hinweis malen
        }
        // After an ApiFehler, update keeps its last value until the next successful run.
        delay(600_000L)
    }
}

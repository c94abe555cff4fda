/*
 * Shows booked time entries for a chosen period, with their total minutes and entry count.
 * ZeitenScreen reads the view model's state, calls laden on each resume, and switches periods
 * through model.zeitraum. Its loading flag, error text and entry list drive the progress bar, an
 * error line and two cards. Each entry is drawn by Zeitzeile, which adds the date only when the
 * period key is "woche".
 */
package de.norladex.app.ui.zeit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.norladex.app.daten.Zeit
import de.norladex.app.daten.minutenText
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.Karte
import de.norladex.app.ui.farben
import org.koin.compose.viewmodel.koinViewModel

/**
 * Each pair holds a period key, which is compared with zustand.zeitraum, and its heading text. The
 * lookup at the summary card calls first, which throws NoSuchElementException if zeitraum matches
 * none of these four keys.
 */
private val ZEITRAEUME = listOf(
    "heute" to "Heute",
    "gestern" to "Gestern",
    "woche" to "Diese Woche",
    "monat" to "Dieser Monat",
)

/** Zeiten: Summe und Einträge für den gewählten Zeitraum. */
@Composable
fun ZeitenScreen(model: ZeitenViewModel = koinViewModel()) {
    // The lifecycle-aware collection stops reading the flow while the screen is below STARTED and
    // recomposes on every new state.
    val zustand by model.zustand.collectAsStateWithLifecycle()
    // Because the key is Unit, the effect is never restarted by recomposition, yet laden still
    // runs on each resume, such as returning from another screen. The empty onPauseOrDispose block
    // is required by this API.
    LifecycleResumeEffect(Unit) {
        model.laden()
        onPauseOrDispose {}
    }

    Column(Modifier.fillMaxSize()) {
        Text(
            "Zeiten",
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 18.dp, top = 12.dp, bottom = 8.dp),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Nur die ersten drei Zeiträume stehen zur Auswahl.
            ZEITRAEUME.take(3).forEach { (key, label) ->
                Wahltaste(
                    text = label,
                    aktiv = zustand.zeitraum == key,
                    onClick = { model.zeitraum(key) },
                )
            }
        }
        Spacer(Modifier.height(8.dp))
        // The 2 dp spacer matches the progress bar's height, so the content below does not shift
        // when loading starts or ends.
        if (zustand.laedt) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            Spacer(Modifier.height(2.dp))
        }

        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The error line is drawn above the list without replacing it, so an error and an
            // older list can show together.
            zustand.fehler?.let {
                Text(it, color = farben.rot, fontSize = 13.sp)
            }
            // While zeitenliste is null, only the header, the buttons and any error are shown.
            zustand.zeitenliste?.let { liste ->
                Karte {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Etikett(ZEITRAEUME.first { it.first == zustand.zeitraum }.second)
                            Text(
                                minutenText(liste.minuten),
                                fontSize = 22.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                        // The count picks the singular for exactly one entry: 1 gives "1 Eintrag",
                        // while 0 or 5 give "0 Einträge" or "5 Einträge".
                        Text(
                            if (liste.zeiten.size == 1) "1 Eintrag" else "${liste.zeiten.size} Einträge",
                            color = farben.textLeise,
                            fontSize = 13.sp,
                        )
                    }
                }
                // An empty list still shows the summary card with its total and "0 Einträge" above
                // this note.
                if (liste.zeiten.isEmpty()) {
                    Text("Noch nichts gebucht.", color = farben.textLeise, modifier = Modifier.padding(top = 8.dp))
                } else {
                    Karte {
                        liste.zeiten.forEachIndexed { i, zeit ->
                            if (i > 0) HorizontalDivider(Modifier.padding(vertical = 9.dp), color = farben.rand)
                            Zeitzeile(zeit, mitDatum = zustand.zeitraum == "woche")
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Zeitzeile(zeit: Zeit, mitDatum: Boolean) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The weight gives this column all width left after the minutes text, so long descriptions
        // wrap or ellipsize instead of pushing the minutes off the row.
        Column(Modifier.weight(1f)) {
            Text(
                zeit.beschreibung,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // The date only appears when it splits on '-' into exactly three parts, which are then
            // reordered as third and second part, for example "J-M-T" becomes "T.M.". Any other
            // shape leaves it out.
            val datum = if (mitDatum) zeit.datum.split('-').takeIf { it.size == 3 }?.let { "${it[2]}.${it[1]}." } else null
            val worauf = zeit.worauf.takeIf { it.isNotBlank() }
            val einsatzart = zeit.einsatzartText.takeIf { it.isNotBlank() }
            // Null parts are dropped before joining, so with no date, a blank worauf and
            // einsatzart "X", the line reads "start–ende · X".
            Text(
                listOfNotNull(datum, "${zeit.start}–${zeit.ende}", worauf, einsatzart).joinToString(" · "),
                color = farben.textLeise,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontSize = 12.5.sp,
            )
        }
        Spacer(Modifier.width(10.dp))
        Text(
            minutenText(zeit.minuten),
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

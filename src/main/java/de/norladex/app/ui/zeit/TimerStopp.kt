/*
 * Shows a bottom sheet for a running timer, with a live clock, an optional description field and
 * round buttons to pause or resume, stop and book, or discard. The screen reads all dialog flags,
 * the error text and the sending state from the model's zustand flow and forwards each user action
 * to the model. It closes itself once zustand.fertig becomes true. A discard confirmation and a
 * contract-change question appear as dialogs above the sheet, and the answer to the
 * contract-change question goes back into the same stoppen call.
 */
package de.norladex.app.ui.zeit

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import kotlinx.coroutines.delay
import de.norladex.app.daten.LaufenderTimer
import de.norladex.app.daten.Rueckfrage
import de.norladex.app.daten.uhrText
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.PauseZeichen
import de.norladex.app.ui.Rundknopf
import de.norladex.app.ui.StoppZeichen
import de.norladex.app.ui.Timerfarbe
import de.norladex.app.ui.farben

/** Bottom-Sheet zum Stoppen (optionale Beschreibung nachtragen) mit Pause, Stoppen und Verwerfen. */
@Composable
fun TimerStoppBlatt(
    timer: LaufenderTimer,
    schliessen: () -> Unit,
    model: TimerStoppViewModel = koinViewModel(key = "stopp-${timer.stand.start}"),
) {
    // Collection stops while the lifecycle is below the started state, so the sheet only reacts to
    // model changes while it is visible.
    val zustand by model.zustand.collectAsStateWithLifecycle()

    // The effect is keyed on fertig, so it runs again only when the flag changes and calls
    // schliessen on the switch to true.
    LaunchedEffect(zustand.fertig) { if (zustand.fertig) schliessen() }

    // Live-taktende Uhr.
    val sekunden = remember(timer) { mutableLongStateOf(timer.sekunden()) }
    // The loop runs until the effect is cancelled, either when the sheet leaves composition or
    // when timer changes, because delay is a cancellation point.
    LaunchedEffect(timer) {
        while (true) {
            sekunden.longValue = timer.sekunden()
            delay(1000)
        }
    }

    // The paused flag comes from the timer argument, not from zustand, so labels, colours and the
    // icon follow whatever timer the caller passes in.
    val pausiert = timer.stand.pausiert
    // Skipping the partial state makes the sheet open fully at once, so the text field and buttons
    // are visible immediately.
    val blattZustand = rememberModalBottomSheetState(skipPartiallyExpanded = true)

    ModalBottomSheet(
        onDismissRequest = schliessen,
        sheetState = blattZustand,
        containerColor = farben.flaeche,
    ) {
        // The navigation-bar and IME padding come after the side padding, so an open keyboard
        // pushes the buttons up instead of covering them.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Etikett(if (pausiert) "Timer pausiert" else "Timer stoppen")
            Text(uhrText(sekunden.longValue), fontSize = 46.sp, fontWeight = FontWeight.Bold, letterSpacing = (-1).sp)
            // Blank parts are dropped before joining, so a target of "A" with an empty operation
            // type shows just "A" with no dangling separator.
            Text(
                listOf(timer.stand.ziel, timer.stand.einsatzartText).filter { it.isNotBlank() }
                    .joinToString(" · "),
                color = farben.textLeise, fontSize = 13.sp, textAlign = TextAlign.Center,
            )

            OutlinedTextField(
                value = zustand.beschreibung,
                onValueChange = model::beschreibung,
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Beschreibung") },
                placeholder = { Text("Optional") },
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
                minLines = 2,
                shape = MaterialTheme.shapes.medium,
            )
            // The error line takes space only while the model holds an error text.
            zustand.fehler?.let {
                Text(it, color = farben.rot, fontSize = 13.sp, textAlign = TextAlign.Center)
            }

            // Aktionen gleichmäßig verteilt nebeneinander.
            Row(
                Modifier.fillMaxWidth().padding(top = 6.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top,
            ) {
                // Both states call the same model.pause(), and only colour, label and icon change
                // with pausiert.
                Knopfspalte(if (pausiert) "Fortsetzen" else "Pause") {
                    Rundknopf(
                        if (pausiert) Timerfarbe.Start else Timerfarbe.Pause, 64.dp,
                        if (pausiert) "Fortsetzen" else "Pause", { model.pause() }, an = !zustand.sendet,
                    ) {
                        if (pausiert) {
                            Icon(Icons.Filled.PlayArrow, null, Modifier.size(36.dp), Color.White)
                        } else {
                            PauseZeichen(hoehe = 22.dp)
                        }
                    }
                }
                Knopfspalte("Stoppen & buchen") {
                    // While sending, the spinner replaces the stop icon, and every button gets an
                    // = !zustand.sendet, so no second action can start mid-request.
                    Rundknopf(Timerfarbe.Stopp, 76.dp, "Stoppen und buchen", { model.stoppen() }, an = !zustand.sendet) {
                        if (zustand.sendet) {
                            CircularProgressIndicator(Modifier.size(26.dp), color = Color.White, strokeWidth = 3.dp)
                        } else {
                            StoppZeichen(kante = 24.dp)
                        }
                    }
                }
                Knopfspalte("Verwerfen") {
                    // This only raises the confirmation flag, and the actual discard happens in
                    // the dialog's confirm button.
                    Rundknopf(Timerfarbe.Verwerfen, 46.dp, "Verwerfen", { model.verwerfenFragen(true) }, an = !zustand.sendet) {
                        Icon(Icons.Filled.Close, null, tint = Color.White)
                    }
                }
            }
        }
    }

    // Dismissing the dialog and pressing Abbrechen both clear the flag without discarding.
    if (zustand.verwerfenFragen) {
        AlertDialog(
            onDismissRequest = { model.verwerfenFragen(false) },
            confirmButton = { TextButton(onClick = model::verwerfen) { Text("Verwerfen") } },
            dismissButton = { TextButton(onClick = { model.verwerfenFragen(false) }) { Text("Abbrechen") } },
            title = { Text("Timer verwerfen?") },
            text = { Text("Die erfasste Zeit wird nicht gebucht.") },
        )
    }
    // Offene Rückfrage zum Vertragswechsel beantworten.
    val rueckfrage = zustand.rueckfrage
    // Copying to a local val allows the smart cast to non-null, which a property of zustand would
    // not permit.
    if (rueckfrage != null) {
        VertragswechselDialog(
            text = zustand.rueckfrageText,
            rueckfrage = rueckfrage,
            antwort = model::stoppen,
            schliessen = model::rueckfrageSchliessen,
        )
    }
}

/**
 * Wraps each button in a fixed 80 dp box with its label below, so buttons of 64, 76 and 46 dp
 * share one centre line and all labels sit on one row.
 */
@Composable
private fun Knopfspalte(text: String, knopf: @Composable () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.height(80.dp), contentAlignment = Alignment.Center) { knopf() }
        Spacer(Modifier.height(4.dp))
        Text(text, color = farben.textLeise, fontSize = 12.5.sp, fontWeight = FontWeight.Medium)
    }
}

/** Fragt, ob auf den Nachfolger gebucht oder der bisherige Stand behalten werden soll. */
@Composable
fun VertragswechselDialog(
    text: String,
    rueckfrage: Rueckfrage,
    antwort: (String) -> Unit,
    schliessen: () -> Unit,
) {
    // Confirm answers "nachfolger", the dismiss button answers "behalten", and tapping outside
    // calls only schliessen without giving any answer.
    AlertDialog(
        onDismissRequest = schliessen,
        confirmButton = { TextButton(onClick = { antwort("nachfolger") }) { Text("Nachfolger") } },
        dismissButton = { TextButton(onClick = { antwort("behalten") }) { Text("Behalten") } },
        title = { Text("Vertragswechsel") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
                Text(text)
                // The successor and previous lines are shown only when their texts are not blank.
                if (rueckfrage.ziel.isNotBlank()) {
                    Text(
                        "Nachfolger: ${rueckfrage.ziel}", fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
                if (rueckfrage.alt.isNotBlank()) {
                    Text("Bisher: ${rueckfrage.alt}", color = farben.textLeise, fontSize = 13.sp)
                }
            }
        },
    )
}

/*
 * Runs a three-step Compose flow for creating a ticket: pick a customer from a search list,
 * optionally create a new customer, then fill in the ticket form. Everything shown comes from one
 * state object `z` collected from `TicketNeuViewModel`. `z.schritt` selects both the title and the
 * step composable that is rendered. Every input and button calls back into the model, which
 * publishes new state and triggers recomposition. The screen leaves only through `fertig`: with a
 * ticket key when `z.oeffnen` is set, or with null from the back button or the "Fertig" button.
 */
package de.norladex.app.ui.tickets

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Button
import androidx.compose.material3.DividerDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import de.norladex.app.daten.Kunde
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.Karte
import de.norladex.app.ui.farben
import de.norladex.app.ui.zeit.Wahltaste

/**
 * Each pair maps a key to its button label. The key is compared with `z.prioritaet` and passed to
 * `model.prioritaet`, and the list order sets the order of the priority buttons.
 */
private val PRIORITAETEN = listOf("niedrig" to "Niedrig", "mittel" to "Mittel", "hoch" to "Hoch", "kritisch" to "Kritisch")

/**
 * Neues Ticket: erst den Kunden wählen (oder neu anlegen), dann den Ticketinhalt erfassen.
 */
@Composable
fun TicketNeuScreen(fertig: (oeffnen: String?) -> Unit, model: TicketNeuViewModel = koinViewModel()) {
    // Every new state from the model recomposes this screen. Collection pauses while the lifecycle
    // is below STARTED, so updates made while the app is in the background appear on return.
    val z by model.zustand.collectAsStateWithLifecycle()

    // Soll ein Ticket geöffnet werden, geht es über fertig mit dessen Kennung weiter.
    LaunchedEffect(z.oeffnen) { z.oeffnen?.let(fertig) }

    // `imePadding` follows `safeDrawingPadding`, so insets already consumed are not added again
    // and the form sits above the keyboard without a double gap.
    Column(
        Modifier.fillMaxSize().background(farben.grund).safeDrawingPadding().imePadding(),
    ) {
        Row(
            Modifier.fillMaxWidth().padding(start = 4.dp, top = 4.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The model decides first. Only when `zurueck()` returns false does the screen close
            // with `fertig(null)`.
            IconButton(onClick = { if (!model.zurueck()) fertig(null) }) {
                // The close icon appears only on the customer-selection step, and every other step
                // shows a back arrow.
                if (z.schritt == NeuSchritt.Kundenwahl) {
                    Icon(Icons.Filled.Close, "Schließen", tint = farben.text)
                } else {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, "Zurück", tint = farben.text)
                }
            }
            Text(
                when (z.schritt) {
                    // The selection and ticket steps share one title, so only customer creation
                    // shows its own heading.
                    NeuSchritt.Kundenwahl, NeuSchritt.Ticket -> "Neues Ticket"
                    NeuSchritt.KundeAnlegen -> "Neuer Kunde"
                },
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                color = farben.text,
            )
        }
        // The 2dp spacer has the same height as the progress bar, so the content below does not
        // jump when loading or sending starts and stops.
        if (z.ladend || z.sendet) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            Spacer(Modifier.height(2.dp))
        }

        // The step composables emit straight into this column, so all their direct children get
        // the 12dp spacing and scroll together.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The `when` is exhaustive over `NeuSchritt`, so adding a step forces a branch here
            // and in the title above.
            when (z.schritt) {
                NeuSchritt.Kundenwahl -> Kundenwahl(z, model)
                NeuSchritt.KundeAnlegen -> KundeAnlegen(z, model)
                NeuSchritt.Ticket -> Ticketformular(z, model, fertig)
            }
        }
    }
}

/**
 * Every keystroke goes to `model.suche`, and the matching customers come back in `z.kunden`, which
 * is rendered below as tappable rows.
 */
@Composable
private fun Kundenwahl(z: TicketNeuZustand, model: TicketNeuViewModel) {
    Etikett("Für welchen Kunden?")
    OutlinedTextField(
        value = z.suche,
        onValueChange = model::suche,
        placeholder = { Text("Suchen — Firma, Name, Telefon …") },
        leadingIcon = { Icon(Icons.Filled.Search, null, tint = farben.textLeise) },
        singleLine = true,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
    )

    // `z.meldung` is one field shared by all steps and shown in red wherever it is set.
    z.meldung?.let { Text(it, color = farben.rot, fontSize = 13.sp) }

    if (z.kunden.isNotEmpty()) {
        Karte {
            // A divider is drawn only before rows with index above 0, so three customers get two
            // dividers.
            z.kunden.forEachIndexed { index, kunde ->
                if (index > 0) {
                    HorizontalDivider(
                        Modifier.padding(vertical = 3.dp),
                        DividerDefaults.Thickness,
                        farben.rand,
                    )
                }
                // `clip` comes before `clickable`, so the touch ripple follows the rounded
                // corners.
                Kundenzeile(
                    kunde,
                    Modifier.clip(RoundedCornerShape(8.dp)).clickable { model.waehle(kunde) },
                )
            }
        }
    } else if (!z.ladend && z.meldung == null) {
        // This text is reached only when the list is empty, nothing is loading and no error is
        // shown. A blank search reports no customers at all, and otherwise the search text is
        // echoed back.
        Text(
            if (z.suche.isBlank()) "Noch keine Kunden." else "Kein Kunde gefunden für „${z.suche}“.",
            color = farben.textLeise,
        )
    }

    OutlinedButton(
        onClick = model::kundeAnlegenOeffnen,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        shape = RoundedCornerShape(14.dp),
    ) {
        Icon(Icons.Filled.Add, null)
        Spacer(Modifier.width(6.dp))
        Text("Neuer Kunde")
    }
}

/**
 * The name takes the remaining width with weight 1 and is cut with an ellipsis, so the review
 * badge and the "stillgelegt" marker stay visible after long names.
 */
@Composable
private fun Kundenzeile(kunde: Kunde, modifier: Modifier = Modifier) {
    Column(modifier.fillMaxWidth().padding(vertical = 7.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                kunde.name,
                modifier = Modifier.weight(1f),
                fontWeight = FontWeight.SemiBold,
                fontSize = 14.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            if (kunde.pruefung) {
                Spacer(Modifier.width(8.dp))
                Pruefmarke()
            }
            if (!kunde.aktiv) {
                Spacer(Modifier.width(8.dp))
                Text("stillgelegt", color = farben.textLeise, fontSize = 11.5.sp)
            }
        }
        // The second line is left out for blank `unterzeile` rather than reserving an empty row.
        if (kunde.unterzeile.isNotBlank()) {
            Text(
                kunde.unterzeile,
                color = farben.textLeise,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

@Composable
private fun Pruefmarke() {
    // The small orange pill marks customers whose `pruefung` flag is set.
    Surface(shape = RoundedCornerShape(20.dp), color = farben.orangeHell) {
        Text(
            "Prüfen",
            color = farben.orange,
            fontWeight = FontWeight.Bold,
            fontSize = 10.5.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 1.dp),
        )
    }
}

@Composable
private fun KundeAnlegen(z: TicketNeuZustand, model: TicketNeuViewModel) {
    // The warning banner is shown on every visit to this step, independent of the entered data.
    Surface(shape = RoundedCornerShape(12.dp), color = farben.orangeHell) {
        Row(
            Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(Icons.Filled.Warning, null, tint = farben.orange, modifier = Modifier.size(18.dp))
            Spacer(Modifier.width(8.dp))
            Text(
                "Kunden verwaltet im Web nur der Admin – der neue Kunde ist erst im Büro sichtbar.",
                color = farben.orange,
                fontSize = 12.5.sp,
            )
        }
    }

    Feld("Firma", z.neu.firma, KeyboardOptions(capitalization = KeyboardCapitalization.Words)) {
        // `model.neu` receives a transform of the current draft instead of a value, so each field
        // copies only its own property and leaves the others as they are.
        model.neu { n -> n.copy(firma = it) }
    }
    Feld("Name / Ansprechpartner", z.neu.name, KeyboardOptions(capitalization = KeyboardCapitalization.Words)) {
        model.neu { n -> n.copy(name = it) }
    }
    Feld("Telefon", z.neu.telefon, KeyboardOptions(keyboardType = KeyboardType.Phone)) {
        model.neu { n -> n.copy(telefon = it) }
    }
    Feld("E-Mail", z.neu.email, KeyboardOptions(keyboardType = KeyboardType.Email)) {
        // The e-mail value is trimmed on every keystroke, so leading or trailing spaces never
        // reach the draft.
        model.neu { n -> n.copy(email = it.trim()) }
    }
    Feld("Adresse", z.neu.adresse, KeyboardOptions(capitalization = KeyboardCapitalization.Words), zeilen = 2) {
        model.neu { n -> n.copy(adresse = it) }
    }
    Feld(
        "Notiz fürs Büro",
        z.neu.notizen,
        KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        zeilen = 2,
    ) {
        model.neu { n -> n.copy(notizen = it) }
    }

    z.meldung?.let { Text(it, color = farben.rot, fontSize = 13.sp) }

    // Doppel-Anlage nur als bewusste Bestätigung.
    if (z.vorschlaege.isNotEmpty()) {
        // Suggested matches show the same row layout as the search list.
        Etikett("Gibt es schon – ist es dieser?")
        Karte {
            z.vorschlaege.forEachIndexed { index, kunde ->
                if (index > 0) {
                    HorizontalDivider(
                        Modifier.padding(vertical = 3.dp),
                        DividerDefaults.Thickness,
                        farben.rand,
                    )
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Kundenzeile(kunde, Modifier.weight(1f))
                    // Inactive suggestions are listed but get no select button, so only active
                    // customers can be taken over from here.
                    if (kunde.aktiv) {
                        TextButton(onClick = { model.waehle(kunde) }) { Text("Auswählen") }
                    }
                }
            }
        }
        // Passing true is what separates the confirmed duplicate save from the plain call below.
        // Both buttons are disabled while `z.sendet` is true, so a second tap cannot start another
        // save.
        OutlinedButton(
            onClick = { model.kundeSpeichern(true) },
            enabled = !z.sendet,
            modifier = Modifier.fillMaxWidth().height(50.dp),
            shape = RoundedCornerShape(14.dp),
        ) { Text("Trotzdem neu anlegen") }
    } else {
        Button(
            onClick = { model.kundeSpeichern() },
            enabled = !z.sendet,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(16.dp),
        ) { Text("Kunde anlegen & weiter") }
    }
}

@Composable
private fun Ticketformular(
    z: TicketNeuZustand,
    model: TicketNeuViewModel,
    fertig: (String?) -> Unit,
) {
    // Without a customer in the state the form renders nothing at all, so this step relies on
    // `z.kunde` being set before it is entered.
    val kunde = z.kunde ?: return
    Karte {
        Etikett("Kunde")
        Kundenzeile(kunde)
    }

    // Quittung der bisher angelegten Tickets.
    if (z.angelegt.isNotEmpty()) {
        // The receipt lists `z.angelegt` joined by commas. One entry "x" reads "Angelegt: x", and
        // two entries "x" and "y" read "2 Tickets angelegt: x, y".
        Surface(shape = RoundedCornerShape(12.dp), color = farben.gruenHell) {
            Text(
                (if (z.angelegt.size == 1) "Angelegt: " else "${z.angelegt.size} Tickets angelegt: ") +
                    z.angelegt.joinToString(", "),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                color = farben.gruen,
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
            )
        }
    }

    // The asterisk only marks the field as required. No check is made here, and `z.meldung` shows
    // whatever the model reports.
    Feld("Worum geht es? *", z.titel, KeyboardOptions(capitalization = KeyboardCapitalization.Sentences)) {
        model.titel(it)
    }
    Feld(
        "Beschreibung",
        z.beschreibung,
        KeyboardOptions(capitalization = KeyboardCapitalization.Sentences),
        zeilen = 4,
    ) {
        model.beschreibung(it)
    }

    Etikett("Priorität")
    Row(
        Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each button is selected when its key equals `z.prioritaet`, so a value outside the four
        // keys leaves none highlighted.
        for ((p, text) in PRIORITAETEN) {
            Wahltaste(text, z.prioritaet == p) { model.prioritaet(p) }
        }
    }

    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text("Ich übernehme das Ticket", fontSize = 14.sp, fontWeight = FontWeight.Medium)
            // The hint text follows the switch state, so it always describes what saving will do.
            Text(
                if (z.uebernehmen) "Sie sind zuständig, das Ticket ist in Bearbeitung."
                else "Das Ticket bleibt offen, bis es jemand übernimmt.",
                color = farben.textLeise,
                fontSize = 12.5.sp,
            )
        }
        Switch(checked = z.uebernehmen, onCheckedChange = model::uebernehmen)
    }

    z.meldung?.let { Text(it, color = farben.rot, fontSize = 13.sp) }

    // The false and true arguments are the only difference between the two save buttons. The
    // second one is labelled for adding another ticket for the same customer.
    Button(
        onClick = { model.ticketSpeichern(false) },
        enabled = !z.sendet,
        modifier = Modifier.fillMaxWidth().height(54.dp),
        shape = RoundedCornerShape(16.dp),
    ) { Text("Ticket anlegen") }

    OutlinedButton(
        onClick = { model.ticketSpeichern(true) },
        enabled = !z.sendet,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        shape = RoundedCornerShape(14.dp),
    ) { Text("Anlegen & weiteres für diesen Kunden") }

    // "Fertig" appears only once at least one ticket has been created, and it leaves with null,
    // opening no ticket.
    if (z.angelegt.isNotEmpty()) {
        TextButton(onClick = { fertig(null) }, modifier = Modifier.fillMaxWidth()) { Text("Fertig") }
    }
}

/**
 * `singleLine` holds only for `zeilen` equal to 1. With `zeilen` of 4, as for the description, the
 * field starts four lines tall and can still grow, because `minLines` sets no upper limit.
 */
@Composable
private fun Feld(
    beschriftung: String,
    wert: String,
    tastatur: KeyboardOptions,
    zeilen: Int = 1,
    aendern: (String) -> Unit,
) {
    OutlinedTextField(
        value = wert,
        onValueChange = aendern,
        label = { Text(beschriftung) },
        singleLine = zeilen == 1,
        minLines = zeilen,
        keyboardOptions = tastatur,
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.medium,
    )
}

/*
 * Renders the settings screen in Compose: a user header, an optional update card, a menu of three
 * subpages, and a logout button that asks for confirmation first. The open subpage is kept as an
 * enum name in saveable state and resolved against `Unterseite.entries`; the back key and the
 * arrow both clear it. Notification data comes from `viewModel.zustand` and is changed only
 * through `viewModel.setze` and `viewModel.kunden`. Customer choice runs through `Kundendialog`,
 * which hands back sorted ids. `Updatekarte` picks one of three update paths: store, browser
 * download page, or in-app installation with progress and error state.
 */
package de.norladex.app.ui.einstellungen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.norladex.app.Plattform
import de.norladex.app.daten.Appversion
import de.norladex.app.daten.Benutzer
import de.norladex.app.daten.Darstellung
import de.norladex.app.daten.WahlKunde
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.Karte
import de.norladex.app.ui.Kuerzel
import de.norladex.app.ui.ZurueckTaste
import de.norladex.app.ui.farben
import kotlinx.coroutines.launch
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Combines state from three sources: the view model, the injected `Plattform` and the injected
 * `Darstellung`. `update` is nullable, and the update card appears only when it is set.
 */
@Composable
fun EinstellungenScreen(
    benutzer: Benutzer,
    update: Appversion?,
    viewModel: EinstellungenViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so the screen does not consume
    // updates in the background.
    val zustand by viewModel.zustand.collectAsStateWithLifecycle()
    val plattform = koinInject<Plattform>()
    val darstellung = koinInject<Darstellung>()
    val darstellungWahl by darstellung.wahl.collectAsStateWithLifecycle()
    var abmeldenFragen by remember { mutableStateOf(false) }
    var kundenDialog by remember { mutableStateOf(false) }
    // Only the enum name is stored, because a plain String can be saved by `rememberSaveable`, so
    // the open subpage survives recreation. A null name, or a name that matches no entry, makes
    // `unterseite` null and shows the main list.
    var unterseiteName by rememberSaveable { mutableStateOf<String?>(null) }
    val unterseite = Unterseite.entries.find { it.name == unterseiteName }
    // `remember` reads the permission only on first composition. A change made in the system
    // settings would stay unseen without the recheck in the resume effect below.
    var meldungenErlaubt by remember { mutableStateOf(plattform.meldungenErlaubt()) }
    // Beim Zurückkehren Daten neu laden und die Erlaubnis für Meldungen neu prüfen.
    LifecycleResumeEffect(Unit) {
        // With key `Unit` the effect is not restarted by recomposition; the block runs on every
        // ON_RESUME, including the first one. `onPauseOrDispose` must be supplied, and it is empty
        // because nothing has to be undone.
        viewModel.laden()
        meldungenErlaubt = plattform.meldungenErlaubt()
        onPauseOrDispose { }
    }

    // Auf einer Unterseite heißt „zurück“ erst mal nur zurück zur Liste.
    ZurueckTaste(unterseite != null) { unterseiteName = null }
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // A null subpage shows the overview list; any other value shows a header with a back arrow
        // and then that page's content.
        when (unterseite) {
            null -> {
                Text("Einstellungen", fontSize = 22.sp, fontWeight = FontWeight.Bold)
                Karte {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Kuerzel(benutzer.kuerzel)
                        Spacer(Modifier.width(12.dp))
                        Column {
                            // `ifBlank` also catches names made only of whitespace, so the login
                            // name is shown in that case too.
                            Text(
                                benutzer.name.ifBlank { benutzer.benutzername },
                                fontWeight = FontWeight.SemiBold
                            )
                            Text(
                                benutzer.unternehmen,
                                color = farben.textLeise,
                                fontSize = 13.sp,
                            )
                        }
                    }
                }
                update?.let { Updatekarte(it) }
                // Drei Themen, jedes mit seiner eigenen Seite.
                Karte {
                    // The subtitle follows `meldungenErlaubt`, which is refreshed on every resume.
                    // A click only stores the enum name, and the next composition switches the
                    // page.
                    Menuezeile(
                        Icons.Filled.Notifications,
                        Unterseite.Meldungen.titel,
                        if (meldungenErlaubt) "Eingeschaltet" else "Auf diesem Handy ausgeschaltet",
                        { unterseiteName = Unterseite.Meldungen.name },
                    )
                    HorizontalDivider(
                        Modifier.padding(vertical = 4.dp),
                        color = farben.rand
                    )
                    // Only the exact strings "hell" and "dunkel" get their own label; every other
                    // value, including unknown ones, is shown as automatic.
                    Menuezeile(
                        Icons.Filled.Star,
                        Unterseite.Darstellung.titel,
                        when (darstellungWahl) {
                            "hell" -> "Hell"
                            "dunkel" -> "Dunkel"
                            else -> "Automatisch – wie das Handy"
                        },
                        { unterseiteName = Unterseite.Darstellung.name },
                    )
                    HorizontalDivider(
                        Modifier.padding(vertical = 4.dp),
                        color = farben.rand
                    )
                    Menuezeile(
                        Icons.Filled.Info,
                        Unterseite.Info.titel,
                        "Version " + plattform.versionsname,
                        { unterseiteName = Unterseite.Info.name },
                    )
                }
                Spacer(Modifier.height(6.dp))
                // This button only raises the confirmation flag. The actual `viewModel.abmelden()`
                // call happens in the dialog's confirm button.
                Button(
                    onClick = { abmeldenFragen = true },
                    modifier = Modifier.fillMaxWidth().height(48.dp),
                    shape = MaterialTheme.shapes.medium,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = farben.rotHell,
                        contentColor = farben.rot,
                    ),
                ) { Text("Abmelden", fontWeight = FontWeight.SemiBold) }
            }
            else -> {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Does the same as the back key, so both ways lead to the overview list.
                    IconButton(onClick = { unterseiteName = null }) {
                        Icon(
                            Icons.AutoMirrored.Filled.ArrowBack,
                            "Zurück"
                        )
                    }
                    Text(unterseite.titel, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                }
                when (unterseite) {
                    Unterseite.Meldungen -> {
                        Etikett("Auf diesem Handy", modifier = Modifier.padding(start = 2.dp, top = 6.dp))
                        Karte {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text("Meldungen auf diesem Handy", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                                    Text(
                                        if (meldungenErlaubt)
                                            "Neues erscheint sofort als Meldung – auch wenn die App geschlossen ist."
                                        else
                                            "Ausgeschaltet. Neues sehen Sie nur in der App unter der Glocke.",
                                        color = farben.textLeise, fontSize = 12.5.sp,
                                    )
                                }
                                Spacer(Modifier.width(10.dp))
                                // The switch never writes `meldungenErlaubt` itself: switching on
                                // calls `meldungenEinschalten`, switching off opens
                                // `meldungenVerwalten`. The shown position changes only when the
                                // resume effect reads the permission again.
                                Switch(
                                    checked = meldungenErlaubt,
                                    onCheckedChange = { ein ->
                                        if (ein) plattform.meldungenEinschalten()
                                        else plattform.meldungenVerwalten()
                                    },
                                )
                            }
                        }
                        Etikett("Benachrichtigen bei", modifier = Modifier.padding(start = 2.dp, top = 6.dp))
                        // A non-null error from the view model is shown above the switches.
                        zustand.fehler?.let { Text(it, color = farben.rot, fontSize = 13.sp) }
                        // The customer section sits inside this check, so it is hidden as well
                        // whenever the switch list is empty.
                        if (zustand.schalter.isNotEmpty()) {
                            Karte {
                                // Dividers go only before rows with index above zero, so three
                                // rows get two dividers.
                                zustand.schalter.forEachIndexed { i, zeile ->
                                    if (i > 0) HorizontalDivider(
                                        Modifier.padding(vertical = 6.dp),
                                        color = farben.rand
                                    )
                                    Row(verticalAlignment = Alignment.CenterVertically) {
                                        Column(Modifier.weight(1f)) {
                                            Text(zeile.titel, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                                            Text(zeile.text, color = farben.textLeise, fontSize = 12.5.sp)
                                        }
                                        Spacer(Modifier.width(10.dp))
                                        // The checked state comes from `zeile.an` in the view
                                        // model state. The switch therefore moves only once the
                                        // state produced after `setze(kennung, value)` arrives.
                                        Switch(
                                            checked = zeile.an,
                                            onCheckedChange = { viewModel.setze(zeile.kennung, it) },
                                        )
                                    }
                                }
                            }
                            // Auswahl, für welche Kunden benachrichtigt wird.
                            Etikett("Für welche Kunden", modifier = Modifier.padding(start = 2.dp, top = 6.dp))
                            Karte {
                                // The current `auswahl` is passed along even in "all" mode, so
                                // switching back to specific customers restores the earlier
                                // choice.
                                Wahlzeile(
                                    titel = "Alle Kunden",
                                    text = null,
                                    gewaehlt = zustand.kunden.alle,
                                    klick = { viewModel.kunden(true, zustand.kunden.auswahl) },
                                )
                                HorizontalDivider(
                                    Modifier.padding(vertical = 2.dp),
                                    color = farben.rand
                                )
                                // The subtitle is null in "all" mode and uses the singular for
                                // exactly one customer. Three ids give "3 Kunden ausgewählt"; an
                                // empty selection in specific mode gives "0 Kunden ausgewählt".
                                Wahlzeile(
                                    titel = "Nur bestimmte Kunden",
                                    text = if (zustand.kunden.alle) null
                                    else if (zustand.kunden.auswahl.size == 1) "1 Kunde ausgewählt"
                                    else "${zustand.kunden.auswahl.size} Kunden ausgewählt",
                                    gewaehlt = !zustand.kunden.alle,
                                    klick = {
                                        if (zustand.kunden.auswahl.isEmpty()) kundenDialog = true
                                        else viewModel.kunden(false, zustand.kunden.auswahl)
                                    },
                                )
                                // The edit button appears only in specific mode; its start padding
                                // lines it up under the radio labels.
                                if (!zustand.kunden.alle) {
                                    TextButton(
                                        onClick = { kundenDialog = true },
                                        Modifier.padding(start = 36.dp),
                                    ) { Text("Kunden auswählen …") }
                                }
                            }
                            Text(
                                "Alles gilt für alle Ihre Handys und auch für die Liste der Benachrichtigungen. " +
                                        "Korrekturen Ihrer Zeiten kommen unabhängig vom Kunden.",
                                color = farben.textLeise, fontSize = 12.sp,
                                modifier = Modifier.padding(horizontal = 2.dp),
                            )
                        }
                    }
                    // The bound reference `darstellung::setze` lets the subpage write the choice,
                    // which comes back through `darstellung.wahl`.
                    Unterseite.Darstellung -> DarstellungSeite(darstellungWahl, darstellung::setze)
                    Unterseite.Info -> InfoSeite(plattform)
                }
            }
        }
    }

    // Placed outside the scrolling Column, so the dialog does not depend on scroll position.
    // `fertig` closes the dialog and saves the returned ids with `alle = false`.
    if (kundenDialog) {
        Kundendialog(
            zurWahl = zustand.kunden.zurWahl,
            auswahl = zustand.kunden.auswahl,
            fertig = { kundenDialog = false; viewModel.kunden(false, it) },
            schliessen = { kundenDialog = false },
        )
    }
    if (abmeldenFragen) {
        // Confirming first clears the flag and then logs out. Dismissing or tapping outside only
        // clears the flag.
        AlertDialog(
            onDismissRequest = { abmeldenFragen = false },
            title = { Text("Abmelden?") },
            text = {
                Text("Dann erscheinen keine Benachrichtigungen mehr für Sie.")
            },
            confirmButton = {
                TextButton({ abmeldenFragen = false; viewModel.abmelden() }) { Text("Abmelden") }
            },
            dismissButton = {
                TextButton({ abmeldenFragen = false }) { Text("Ich bleibe angemeldet") }
            },
        )
    }
}

/** Eine Zeile, die sich als Ganzes zur Wahl stellt – mit Wahlkreis links. */
@Composable
private fun Wahlzeile(
    titel: String,
    text: String?,
    gewaehlt: Boolean,
    klick: () -> Unit,
) {
    // The whole row and the radio button call the same `klick`, so tapping the label or the circle
    // does the same thing.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = klick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(gewaehlt, onClick = klick)
        Column {
            Text(titel, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            text?.let { Text(it, color = farben.textLeise, fontSize = 12.5.sp) }
        }
    }
}

/** Hakenkasten statt Wahlkreis: hier lassen sich viele oder einer auswählen. */
@Composable
private fun Kundendialog(
    zurWahl: List<WahlKunde>,
    auswahl: List<Int>,
    fertig: (List<Int>) -> Unit,
    schliessen: () -> Unit,
) {
    // This working copy is filled from `auswahl` once per dialog opening; later changes to
    // `auswahl` are not picked up while it stays open. "Abbrechen" drops it, and only "Übernehmen"
    // passes it on. A Set keeps ids unique and makes membership checks cheap.
    var gewaehlt by remember { mutableStateOf(auswahl.toSet()) }
    var suche by remember { mutableStateOf("") }
    // Recomputed on each recomposition as a trimmed, case-insensitive substring match, and a blank
    // search shows everything. For example " mül " becomes "mül" and matches "Müller". Customers
    // hidden by the filter keep their selection.
    val zeigen =
        zurWahl.filter { suche.isBlank() || it.name.contains(suche.trim(), ignoreCase = true) }
    AlertDialog(
        onDismissRequest = schliessen,
        title = { Text("Für welche Kunden?") },
        text = {
            Column {
                OutlinedTextField(
                    value = suche,
                    onValueChange = { suche = it },
                    singleLine = true,
                    placeholder = { Text("Kunde suchen") },
                    modifier = Modifier.fillMaxWidth(),
                )
                Spacer(Modifier.height(8.dp))
                LazyColumn(Modifier.heightIn(max = 340.dp)) {
                    // Keying by id keeps row identity stable while the filter changes. LazyColumn
                    // throws on duplicate keys, so ids in `zurWahl` must be unique.
                    items(zeigen, key = { it.id }) { k ->
                        Row(
                            Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // Adding or removing builds a new Set, and assigning it to the
                                    // state triggers recomposition; changing the set in place
                                    // would not.
                                    gewaehlt =
                                        if (k.id in gewaehlt) gewaehlt - k.id else gewaehlt + k.id
                                }
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // The checkbox ignores the boolean it is given and toggles exactly
                            // like a row click, so both stay consistent.
                            Checkbox(checked = k.id in gewaehlt, onCheckedChange = {
                                gewaehlt = if (k.id in gewaehlt) gewaehlt - k.id else gewaehlt + k.id
                            })
                            Text(k.name, fontSize = 14.sp)
                        }
                    }
                }
                // Shown when the search matches nothing or when `zurWahl` is empty.
                if (zeigen.isEmpty()) {
                    Text("Kein Kunde gefunden.", color = farben.textLeise, fontSize = 13.sp)
                }
            }
        },
        confirmButton = {
            TextButton({ fertig(gewaehlt.sorted()) }, enabled = gewaehlt.isNotEmpty()) {
                // The button is disabled while nothing is chosen, so `fertig` never receives an
                // empty list. The label shows the count, e.g. "Übernehmen (2)", and the ids are
                // handed over in ascending order: {7, 3} becomes [3, 7].
                Text("Übernehmen" + if (gewaehlt.isEmpty()) "" else " (${gewaehlt.size})")
            }
        },
        dismissButton = { TextButton(schliessen) { Text("Abbrechen") } },
    )
}

/** Karte mit dem Hinweis auf eine neue Version und den Knöpfen zum Aktualisieren. */
@Composable
fun Updatekarte(update: Appversion, modifier: Modifier = Modifier) {
    // Renders the update notice with up to three change notes. It offers store, download-page or
    // in-app installation depending on what `Plattform` provides.
    val uriHandler = LocalUriHandler.current
    val plattform = koinInject<Plattform>()
    val scope = rememberCoroutineScope()
    // The state holders themselves are kept, rather than delegated values, because they are passed
    // to `downloadUpdate`, which writes into them. A null `fortschritt` means no download is
    // running.
    val fortschritt = remember { mutableStateOf<Float?>(null) }
    val fehler = remember { mutableStateOf<String?>(null) }
    // Öffnet die Seite zum Download im Browser.
    val herunterladen = remember<() -> Unit>(uriHandler, update) {
        { runCatching { uriHandler.openUri(update.download.removeSuffix("download/")) } }
    }
    // Copied into local vals so that the null checks below smart-cast inside the click lambda and
    // the label `when`.
    val updateInstallieren = plattform.updateInstallieren
    val storeAdresse = plattform.storeAdresse
    Karte(modifier = modifier) {
        Text("Version ${update.version} ist da", fontWeight = FontWeight.SemiBold)
        // Höchstens drei Neuerungen.
        update.neuerungen.take(3).forEach { neu ->
            Text("· $neu", color = farben.textLeise, fontSize = 13.sp)
        }
        fehler.value?.let {
            Spacer(Modifier.height(6.dp))
            Text(it, color = farben.rot, fontSize = 13.sp)
        }
        // The progress value is shown as a bar and as a truncated percentage: 0.427 becomes 42 %.
        fortschritt.value?.let { anteil ->
            Spacer(Modifier.height(10.dp))
            LinearProgressIndicator(
                progress = { anteil },
                modifier = Modifier.fillMaxWidth()
            )
            Text(
                "Wird geladen … ${(anteil * 100f).toInt()} %",
                color = farben.textLeise, fontSize = 12.5.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The order of checks matters: a store address wins even if in-app installation
            // exists. Without either, the download page opens. The coroutine runs in the
            // composition scope and is cancelled if the card leaves composition.
            Button(
                onClick = {
                    // Mit Store aktualisiert der Store; sonst Download oder Installation durch die App.
                    if (storeAdresse != null) {
                        runCatching { uriHandler.openUri(storeAdresse) }
                    } else if (updateInstallieren == null) {
                        herunterladen()
                    } else scope.launch {
                        // Progress and errors are written into state by downloadUpdate,
                        // so the card redraws as they change.
                        downloadUpdate(updateInstallieren, update, fortschritt, fehler)
                    }
                },
                enabled = fortschritt.value == null,
                shape = MaterialTheme.shapes.medium,
            ) {
                // The label uses the same order of checks as the click handler, so the text always
                // names the path that a tap will take.
                Text(
                    when {
                        storeAdresse != null -> "Im ${plattform.storeName} aktualisieren"
                        updateInstallieren == null -> "Update herunterladen"
                        else -> "Update installieren"
                    },
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // Bei Installation durch die App bleibt der Download von Hand als Ausweg.
            if (updateInstallieren != null && storeAdresse == null) {
                Spacer(Modifier.width(6.dp))
                // Disabled during a running download, like the main button, so a manual download
                // cannot start alongside the in-app one.
                TextButton(
                    onClick = herunterladen,
                    enabled = fortschritt.value == null,
                ) { Text("Download-Seite öffnen") }
            }
        }
    }
}

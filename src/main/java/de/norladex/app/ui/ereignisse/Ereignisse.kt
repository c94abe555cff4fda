/*
 * Shows a scrollable list of notifications taken from the view model's state, and reloads it on
 * every resume and whenever the refresh button is pressed. EreignisseScreen collects zustand and,
 * from its flags, draws a progress bar, an error line, an empty-state message or a card of rows.
 * Zeile draws one Ereignis, with an icon and colours picked by its art. A tap on a row sends the
 * ticket number up through ticketOeffnen, and the "Gelesen" button passes the entry's korrekturId
 * to the model's gelesen.
 */
package de.norladex.app.ui.ereignisse

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.norladex.app.daten.Ereignis
import de.norladex.app.daten.kurzeZeit
import de.norladex.app.ui.Karte
import de.norladex.app.ui.farben
import org.koin.compose.viewmodel.koinViewModel

private const val EREIGNISSE = "ereignisse"

/** Benachrichtigungen der letzten 14 Tage; wird bei jedem Resume neu geladen. */
@Composable
fun EreignisseScreen(
    zurueck: () -> Unit,
    ticketOeffnen: (String) -> Unit,
    model: EreignisseViewModel = koinViewModel(),
) {
    // collectAsStateWithLifecycle only collects while the screen is at least STARTED, and the
    // delegated state is read again on each recomposition.
    val state by model.zustand.collectAsStateWithLifecycle()
    // The Unit key keeps the effect from restarting on recomposition, so laden runs once per
    // ON_RESUME, which covers the first display and each return from another screen. The API
    // requires onPauseOrDispose, but nothing needs undoing here.
    LifecycleResumeEffect(Unit) {
        model.laden()
        onPauseOrDispose {}
    }

    Column(Modifier.fillMaxSize().background(farben.grund).safeDrawingPadding()) {
        Row(Modifier.fillMaxWidth().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(zurueck) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
            }
            Text(
                "Benachrichtigungen",
                Modifier.weight(1f),
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
            )
            IconButton(model::laden) {
                Icon(Icons.Filled.Refresh, contentDescription = "Neu laden")
            }
        }
        if (state.laedt) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            // The spacer has the same 2dp height as the progress bar, so the content does not
            // shift when laedt toggles.
            Spacer(Modifier.height(2.dp))
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error line sits above the list, so an error and an earlier list can appear
            // together.
            state.fehler?.let { Text(it, color = farben.rot, fontSize = 13.sp) }

            // A null list means nothing has been loaded yet, so neither the empty message nor the
            // card is drawn. Only an empty list shows the message.
            state.ereignisse?.let { liste ->
                if (liste.isEmpty()) {
                    Text(
                        "Nichts Neues in den letzten 14 Tagen.",
                        color = farben.textLeise,
                        modifier = Modifier.padding(top = 16.dp),
                    )
                } else {
                    Karte {
                        // Dividers only go between entries. With three entries, i = 1 and i = 2
                        // each draw one, which gives two dividers.
                        liste.forEachIndexed { i, eintrag ->
                            if (i > 0) HorizontalDivider(
                                Modifier.padding(vertical = 4.dp),
                                color = farben.rand,
                            )
                            Zeile(eintrag, ticketOeffnen, model::gelesen)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun Zeile(eintrag: Ereignis, ticketOeffnen: (String) -> Unit, gelesen: (Int) -> Unit) {
    // Any art not listed falls through to a green bell. "zeitkorrektur" and "neues_ticket" share
    // the orange colours but use different icons.
    val (icon, bg, fg) = when (eintrag.art) {
        "kundenantwort" -> Triple(Icons.Filled.Email, farben.rotHell, farben.rot)
        "zugewiesen", "uebernommen" -> Triple(Icons.Filled.Person, farben.markeHell, farben.markeAufHell)
        "zeitkorrektur" -> Triple(Icons.Filled.Edit, farben.orangeHell, farben.orange)
        "neues_ticket" -> Triple(Icons.Filled.Notifications, farben.orangeHell, farben.orange)
        else -> Triple(Icons.Filled.Notifications, farben.gruenHell, farben.gruen)
    }
    val ticket = eintrag.ticket
    // Clipping before clickable keeps the ripple inside the rounded corners. Rows without a ticket
    // are not clickable, and the null check inside the lambda covers the same case.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
            .clickable(enabled = ticket != null) { ticket?.let { ticketOeffnen(it.nummer) } }
            .padding(vertical = 7.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            Modifier.size(36.dp).clip(RoundedCornerShape(10.dp)).background(bg),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, Modifier.size(18.dp), tint = fg)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(eintrag.titel, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            ticket?.let {
                Text(
                    "${it.nummer} · ${it.titel}",
                    color = farben.markeAufHell,
                    fontSize = 12.5.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                )
            }
            // Blank texts are skipped, so there is no empty gap under the title.
            if (eintrag.text.isNotBlank()) {
                Text(
                    eintrag.text,
                    color = farben.textLeise,
                    fontSize = 13.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 3,
                )
            }
            // Joins the sender and the short time with " · " after dropping blank parts. An empty
            // von gives only the time, and if both are blank the line is empty.
            Text(
                listOf(eintrag.von, kurzeZeit(eintrag.zeit)).filter { it.isNotBlank() }.joinToString(" · "),
                color = farben.textLeise,
                fontSize = 11.5.sp,
            )
            // The "Gelesen" button appears only for entries that have a korrekturId. Zero content
            // padding keeps it flush with the text above it.
            eintrag.korrekturId?.let { id ->
                TextButton({ gelesen(id) }, contentPadding = PaddingValues(0.dp)) { Text("Gelesen") }
            }
        }
    }
}

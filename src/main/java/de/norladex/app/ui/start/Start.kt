/*
 * Shows the start screen from the state and hint flows of a Koin-provided StartViewModel, and
 * reloads through laden each time the screen resumes and when the refresh button is tapped.
 * Navigation goes out through the callback parameters: booking time, opening or creating a ticket,
 * and showing events. Taking over a ticket and marking a hint as read go back to the model.
 * Sections appear depending on the user's tickets module, on whether daten has loaded and on
 * whether lists are empty. The private Hinweis composable draws the error banner.
 */
package de.norladex.app.ui.start

import androidx.compose.foundation.BorderStroke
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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.FilledTonalButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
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
import de.norladex.app.daten.Appversion
import de.norladex.app.daten.Benutzer
import de.norladex.app.daten.minutenText
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.Karte
import de.norladex.app.ui.Kuerzel
import de.norladex.app.ui.Ticketzeile
import de.norladex.app.ui.farben
import de.norladex.app.ui.einstellungen.Updatekarte
import org.koin.compose.viewmodel.koinViewModel

/** Startbildschirm mit Zeitbuchung, Tickets und zuletzt verwendeten Kunden. */
@Composable
fun StartScreen(
    benutzer: Benutzer,
    zeitBuchen: () -> Unit,
    ticketOeffnen: (String) -> Unit,
    ticketNeu: () -> Unit,
    ereignisse: () -> Unit,
    appversion: Appversion? = null,
    model: StartViewModel = koinViewModel(),
) {
    // Calling collectAsStateWithLifecycle without an initial value needs a StateFlow. It collects
    // only while the lifecycle is at least STARTED, and each new value recomposes the screen.
    val state by model.zustand.collectAsStateWithLifecycle()
    val hinweise by model.hinweise.collectAsStateWithLifecycle()

    // The effect runs its block on every ON_RESUME, so coming back to the screen reloads the data.
    // The Unit key means recomposition never restarts it. onPauseOrDispose must be supplied, and
    // it is empty because loading leaves nothing to undo.
    LifecycleResumeEffect(Unit) {
        model.laden()
        onPauseOrDispose { }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        // Kopf
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 18.dp, top = 8.dp, end = 10.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // weight(1f) gives the greeting all leftover width, which pushes the two icons and the
            // initials to the right edge. A long first name takes up space but never pushes them
            // off screen.
            Text(
                "Hallo, ${benutzer.vorname}",
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            // The refresh button calls the same laden as the resume effect, so a manual reload and
            // returning to the screen go through the same path.
            IconButton(onClick = model::laden) {
                Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren", tint = farben.textLeise)
            }
            IconButton(onClick = ereignisse) {
                Icon(Icons.Filled.Notifications, contentDescription = "Ereignisse", tint = farben.textLeise)
            }
            Kuerzel(benutzer.kuerzel)
            Spacer(Modifier.width(8.dp))
        }

        // The 2 dp Spacer in the else branch matches the indicator's height, so the content below
        // does not shift when loading starts or ends.
        if (state.laedt) {
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().height(2.dp),
            )
        } else {
            Spacer(Modifier.height(2.dp))
        }

        // verticalScroll comes before padding, so the padding sits inside the scrolled content and
        // scrolls with it. Every child is separated by 12 dp, including labels and their cards.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Button(
                onClick = zeitBuchen,
                modifier = Modifier.fillMaxWidth().height(58.dp),
                shape = RoundedCornerShape(16.dp),
            ) {
                Icon(Icons.Filled.PlayArrow, contentDescription = null)
                Spacer(Modifier.width(10.dp))
                Text("Zeit buchen", fontSize = 16.5.sp, fontWeight = FontWeight.SemiBold)
            }

            // The button is hidden when the user's tickets module is off, and ticketNeu is then
            // unreachable from this screen.
            if (benutzer.module.tickets) {
                OutlinedButton(
                    onClick = ticketNeu,
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    shape = RoundedCornerShape(16.dp),
                ) {
                    Icon(Icons.Filled.Add, contentDescription = null)
                    Spacer(Modifier.width(8.dp))
                    Text("Neues Ticket", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                }
            }

            // An error banner from state goes above the hints and uses the same orange colors, but
            // has no button to dismiss it.
            state.fehler?.let { Hinweis(it) }

            // The hint text itself is passed to hinweisGelesen, so the model is told which hint
            // was read by its string and not by an index.
            hinweise.forEach { hinweis ->
                Surface(
                    shape = RoundedCornerShape(12.dp),
                    color = farben.orangeHell,
                ) {
                    Column(modifier = Modifier.fillMaxWidth().padding(start = 14.dp, top = 10.dp, end = 6.dp, bottom = 2.dp)) {
                        Text(hinweis, color = farben.orange, fontSize = 13.sp)
                        TextButton(
                            onClick = { model.hinweisGelesen(hinweis) },
                            modifier = Modifier.align(Alignment.End),
                        ) { Text("Gelesen") }
                    }
                }
            }

            // The green success message appears only while state.meldung is non-null, below the
            // orange hints.
            state.meldung?.let { meldung ->
                Surface(shape = RoundedCornerShape(12.dp), color = farben.gruenHell) {
                    Text(
                        meldung,
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
                        color = farben.gruen,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                    )
                }
            }

            // The update card shows only when the caller passes an Appversion. The default of null
            // hides it.
            if (appversion != null) {
                Updatekarte(appversion)
            }

            // Heute erfasst
            val daten = state.daten
            // This card is always drawn. Before daten has loaded, it shows a dash instead of the
            // minutes.
            Karte {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier.size(38.dp).clip(RoundedCornerShape(10.dp)).background(farben.gruenHell),
                        contentAlignment = Alignment.Center,
                    ) { Icon(Icons.Filled.DateRange, contentDescription = null, tint = farben.gruen) }
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Etikett("Heute erfasst")
                        // minutenText formats heuteMinuten only when daten is present. Otherwise
                        // the elvis operator falls back to the dash.
                        Text(
                            daten?.let { minutenText(it.heuteMinuten) } ?: "–",
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
            }

            // neue lives on state and not on daten, but the section still waits for daten. All
            // three conditions must hold, so an empty list hides both the label and the card.
            if (daten != null && benutzer.module.tickets && state.neue.isNotEmpty()) {
                Etikett("Neue Tickets · ${state.neue.size}", Modifier.padding(start = 2.dp))
                Karte {
                    // A divider goes only before rows after the first, so n tickets get n−1
                    // dividers, for example 3 tickets and 2 dividers.
                    state.neue.forEachIndexed { index, ticket ->
                        if (index > 0) {
                            HorizontalDivider(modifier = Modifier.padding(vertical = 9.dp), color = farben.rand)
                        }
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Only the text column is clickable, so tapping the Übernehmen button
                            // starts a takeover without also opening the ticket. clip comes before
                            // clickable, which keeps the ripple inside the rounded corners.
                            Column(
                                modifier = Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable { ticketOeffnen(ticket.nummer) },
                            ) {
                                Text(
                                    ticket.nummer,
                                    color = farben.markeAufHell,
                                    fontSize = 11.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                                Text(
                                    ticket.titel,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.SemiBold,
                                    maxLines = 2,
                                    overflow = TextOverflow.Ellipsis,
                                )
                                // The customer line is left out when the ticket has no kunde or
                                // the kunde has no name.
                                ticket.kunde?.name?.let {
                                    Text(
                                        it,
                                        color = farben.textLeise,
                                        fontSize = 12.5.sp,
                                        maxLines = 1,
                                    )
                                }
                            }
                            Spacer(Modifier.width(10.dp))
                            // While any takeover is running, uebernimmt is non-null and every
                            // button in the list is disabled. For example, taking over T-1 also
                            // locks T-2 until the model clears uebernimmt. A ticket's own gesperrt
                            // flag disables its button independently.
                            val gesperrt = state.uebernimmt != null || ticket.gesperrt
                            FilledTonalButton(
                                onClick = { model.uebernehmen(ticket.nummer) },
                                enabled = !gesperrt,
                                colors = ButtonDefaults.filledTonalButtonColors(
                                    containerColor = farben.markeHell,
                                    contentColor = farben.markeAufHell,
                                ),
                                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 6.dp),
                            ) {
                                // Only the button of the ticket being taken over shows the
                                // ellipsis. The other buttons, disabled at the same time, keep
                                // their label.
                                Text(
                                    if (state.uebernimmt == ticket.nummer) "…" else "Übernehmen",
                                    fontSize = 13.sp,
                                    fontWeight = FontWeight.SemiBold,
                                )
                            }
                        }
                    }
                }
            }

            // Unlike the new tickets, this section is shown even with no open tickets.
            if (daten != null && benutzer.module.tickets) {
                // The count is shown even when it is zero, for example "· 0", because the empty
                // case still draws its own card below.
                Etikett("Meine offenen Tickets · ${daten.meineTickets.size}", Modifier.padding(start = 2.dp))
                if (daten.meineTickets.isEmpty()) {
                    // The empty list gets a separate content for Karte instead of an empty card.
                    Karte(inhalt = noOpenTicketsLambda)
                } else {
                    Karte {
                        daten.meineTickets.forEachIndexed { index, ticket ->
                            if (index > 0) {
                                HorizontalDivider(modifier = Modifier.padding(vertical = 9.dp), color = farben.rand)
                            }
                            // clip comes before clickable here too, so the tap ripple follows the
                            // 8 dp rounded corners of each row.
                            Ticketzeile(
                                ticket,
                                modifier = Modifier.clip(RoundedCornerShape(8.dp)).clickable { ticketOeffnen(ticket.nummer) },
                            )
                        }
                    }
                }
            }

            // Recent customers do not depend on the tickets module. They need only loaded data
            // with at least one customer.
            if (daten != null && daten.zuletztKunden.isNotEmpty()) {
                Etikett("Zuletzt verwendet", Modifier.padding(start = 2.dp))
                // A horizontal scroll lets any number of chips fit in one row, and each chip's
                // name is limited to a single line.
                Row(
                    modifier = Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // The chips only display names and have no click handler.
                    daten.zuletztKunden.forEach { kunde ->
                        Surface(
                            shape = CircleShape,
                            color = farben.flaeche,
                            border = BorderStroke(1.dp, farben.rand),
                        ) {
                            Text(
                                kunde.name,
                                modifier = Modifier.padding(horizontal = 13.dp, vertical = 7.dp),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Medium,
                                maxLines = 1,
                            )
                        }
                    }
                }
            }

            // With the 12 dp arrangement spacing before it, this Spacer leaves 16 dp after the
            // last section, on top of the 10 dp vertical padding.
            Spacer(Modifier.height(4.dp))
        }
    }
}

/**
 * Draws a full-width orange banner with the given text for state.fehler. It looks like a hint card
 * but has no Gelesen action, so it stays until the state no longer carries an error.
 */
@Composable
private fun Hinweis(text: String) {
    Surface(shape = RoundedCornerShape(12.dp), color = farben.orangeHell) {
        Text(
            text,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            color = farben.orange,
            fontSize = 13.sp,
        )
    }
}

/*
 * Compose screen that draws the ticket list from the view model's state and sends every user
 * action back to that view model. State flows one way: `zustand` is collected into `state`, and
 * each change recomposes the header, filters, progress bar and list. The search field and filter
 * chips call `suche`, `bereich` and `status` on the view model, which is expected to update
 * `zustand` and refetch. Taps on a row go out through `oeffnen` with the ticket number, and the
 * header button goes out through `neu`.
 */
package de.norladex.app.ui.tickets

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.Composable
import androidx.lifecycle.compose.LifecycleResumeEffect
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import de.norladex.app.ui.Karte
import de.norladex.app.ui.Ticketzeile
import de.norladex.app.ui.farben
import de.norladex.app.ui.zeit.Wahltaste

/**
 * Ticketliste mit Suche, Bereich (meine/frei/alle) und Status. Die Liste
 * lädt jedes Mal neu, wenn der Bildschirm sichtbar wird. Tippen öffnet das
 * Ticket, T+ legt ein neues an.
 */
@Composable
fun TicketsScreen(
    oeffnen: (nummer: String) -> Unit,
    neu: () -> Unit,
    viewModel: TicketsViewModel = koinViewModel(),
) {
    // Collection is lifecycle-aware, so it pauses while the screen is below STARTED, and `state`
    // always holds the latest snapshot from the view model.
    val state by viewModel.zustand.collectAsStateWithLifecycle()

    // Keying on `Unit` means recomposition never restarts the effect, yet `laden` still runs on
    // every ON_RESUME, including after returning from an opened ticket.
    LifecycleResumeEffect(Unit) {
        viewModel.laden()
        // The API requires a pause/dispose block; it is empty because nothing is started here that
        // must be stopped.
        onPauseOrDispose { }
    }

    Column(Modifier.fillMaxSize()) {
        Row(
            Modifier.fillMaxWidth().padding(start = 18.dp, top = 6.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // `weight(1f)` lets the title take all free width, which pushes the T+ button to the
            // right edge.
            Text("Tickets", Modifier.weight(1f), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            TextButton(onClick = neu) { Text("T+") }
        }

        // The field is controlled: it shows `state.suche`, so typed text only appears once the
        // view model has put it into `zustand`.
        OutlinedTextField(
            value = state.suche,
            onValueChange = viewModel::suche,
            placeholder = { Text("Nummer, Betreff oder Bearbeiter suchen …") },
            leadingIcon = { Icon(Icons.Filled.Search, contentDescription = null) },
            singleLine = true,
            shape = MaterialTheme.shapes.medium,
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp),
        )

        Row(
            Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 4.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Each pair holds the id sent to the view model and the visible label; a chip is
            // marked selected when `state.bereich` equals its id.
            listOf("alle" to "Alle", "meine" to "Meine", "frei" to "Frei").forEach { (id, label) ->
                Wahltaste(label, state.bereich == id, { viewModel.bereich(id) })
            }
            // A single chip toggles the status: with status "offene" it reads "Nur offene", is
            // unselected, and a tap sends "alle"; any other status reads "Auch gelöste", is
            // selected, and a tap sends "offene".
            Wahltaste(
                if (state.status == "offene") "Nur offene" else "Auch gelöste",
                state.status != "offene",
                { viewModel.status(if (state.status == "offene") "alle" else "offene") },
            )
        }

        if (state.laedt) {
            LinearProgressIndicator(Modifier.fillMaxWidth().height(2.dp))
        } else {
            // The spacer has the same 2 dp height as the progress bar, so the content below does
            // not shift when loading starts or stops.
            Spacer(Modifier.height(2.dp))
        }

        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The error text sits above the list, so rows already in `state.tickets` stay visible
            // with it.
            state.fehler?.let { Text(it, fontSize = 13.sp, color = farben.rot) }

            if (state.tickets.isNotEmpty()) {
                Karte {
                    state.tickets.forEachIndexed { i, kurz ->
                        if (i > 0) HorizontalDivider(Modifier.padding(vertical = 3.dp), color = farben.rand)
                        // `clip` comes before `clickable` so the ripple has rounded corners, and
                        // `padding` comes after so the padded area is also tappable.
                        Ticketzeile(
                            kurz,
                            Modifier.clip(RoundedCornerShape(8.dp)).clickable { oeffnen(kurz.nummer) }
                                .padding(vertical = 7.dp),
                        )
                    }
                }
                // "Weitere laden" shows only when there is at least one row and `weitere` is true.
                if (state.weitere) {
                    TextButton(onClick = viewModel::mehr, modifier = Modifier.fillMaxWidth()) { Text("Weitere laden") }
                }
            } else if (state.geladen) {
                // The empty message waits for `geladen`, so an empty list before the first result
                // shows nothing instead of a misleading message.
                Text(
                    when {
                        // Search takes precedence: with bereich "meine" and search "abc", the
                        // not-found message for "abc" is shown.
                        state.suche.isNotBlank() -> "Nichts gefunden f\u00fcr \u201e${state.suche}\u201c."
                        state.bereich == "frei" -> "Kein Ticket wartet auf einen Zust\u00e4ndigen."
                        state.bereich == "meine" -> "Sie haben keine offenen Tickets."
                        else -> "Keine Tickets."
                    },
                    color = farben.textLeise,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
    }
}

/*
 * Supplies fixed composable lambdas for the ticket list: a button to create a new ticket, the
 * search placeholder and icon, and a label for loading more entries. Each value is created once on
 * the object and then reused by callers.
 */
package de.norladex.app.ui.tickets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsTicketsKt {

    /**
     * The AddCircle icon is followed by a 6.dp gap and a SemiBold label. The RowScope receiver
     * places all three side by side.
     */
    val neuesTicketKnopf: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.AddCircle, contentDescription = null)
        Spacer(Modifier.width(6.dp))
        Text("Neues Ticket", fontWeight = FontWeight.SemiBold)
    }

    /**
     * This hint names the fields the search text is compared against: number, title or customer.
     */
    val sucheHinweisText: @Composable () -> Unit = { Text("Nummer, Titel oder Kunde …") }

    val sucheSymbol: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    val weitereLadenText: @Composable RowScope.() -> Unit = { Text("Weitere laden") }
}

/*
 * Holds the start screen's icons, button contents and empty-list text as top-level composable
 * lambdas, each built once, so every caller passes the same instance rather than a new lambda. The
 * RowScope lambdas fill button content slots and lay out icon, spacer and label side by side; the
 * ColumnScope lambda fills a column.
 */
package de.norladex.app.ui.start

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.norladex.app.ui.farben

// Vorab erzeugte Composable-Lambdas des Startbildschirms.

internal val refreshIconLambda: @Composable () -> Unit = { Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren") }

/**
 * The content description lets screen readers announce the bell icon.
 */
internal val notificationsIconLambda: @Composable () -> Unit = {
    Icon(Icons.Filled.Notifications, contentDescription = "Benachrichtigungen")
}

/**
 * The null description keeps the icon out of accessibility output, because the label already names
 * the action.
 */
internal val bookTimeButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.AddCircle, contentDescription = null)
    Spacer(Modifier.width(10.dp))
    Text("Zeit buchen", fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Same icon, 10 dp gap and label layout as the booking button, with a 15 sp label instead of 17
 * sp.
 */
internal val newTicketButtonLambda: @Composable RowScope.() -> Unit = {
    Icon(Icons.Filled.AddCircle, contentDescription = null)
    Spacer(Modifier.width(10.dp))
    Text("Neues Ticket", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
}

/**
 * Label only, colored with farben.orange.
 */
internal val understoodButtonLambda: @Composable RowScope.() -> Unit = {
    Text("Verstanden", color = farben.orange, fontWeight = FontWeight.SemiBold)
}

/**
 * Column content for when no tickets are open, colored with farben.textLeise.
 */
internal val noOpenTicketsLambda: @Composable ColumnScope.() -> Unit = {
    Text("Keine offenen Tickets. ", color = farben.textLeise)
}

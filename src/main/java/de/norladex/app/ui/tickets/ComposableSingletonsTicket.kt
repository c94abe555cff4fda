/*
 * Holds ready-made composable lambdas that supply the icons and labels for the ticket views. Each
 * lambda is built once, as a property of a single object, so callers reuse the same instance
 * instead of creating a new lambda on every composition. The RowScope.() -> Unit lambdas match the
 * RowScope content slot that Material3 buttons take, so their children sit side by side. The plain
 * () -> Unit lambdas match icon, placeholder and label slots. The object keeps no state of its
 * own, and colours come from farben.
 */
package de.norladex.app.ui.tickets

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.norladex.app.ui.KameraZeichen
import de.norladex.app.ui.farben

internal object ComposableSingletonsTicketKt {

    /**
     * The contentDescription gives screen readers a label. Icons here with a null description
     * count as decorative.
     */
    val zurueckSymbol: @Composable () -> Unit = { Icon(imageVector = Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück") }

    val aktualisierenSymbol: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Refresh, contentDescription = "Aktualisieren") }

    /**
     * This label and the other SemiBold labels below share one weight, so the action buttons look
     * alike. Only the two plain labels at the end differ.
     */
    val uebernehmenText: @Composable RowScope.() -> Unit = { Text("Übernehmen", fontWeight = FontWeight.SemiBold) }

    val mitarbeitenText: @Composable RowScope.() -> Unit = { Text("Mitarbeiten", fontWeight = FontWeight.SemiBold) }

    /**
     * The icon is 18.dp and is followed by a 4.dp gap before the text, so the symbol stays close
     * to its label. Because the receiver is RowScope, the three children line up horizontally
     * inside the button's row.
     */
    val timerKnopf: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.PlayArrow, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Timer", fontWeight = FontWeight.SemiBold)
    }

    /**
     * This has the same layout as timerKnopf: an 18.dp icon, a 4.dp gap, then a SemiBold label.
     * Only the icon and the text differ.
     */
    val zeitKnopf: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.Add, contentDescription = null, modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(4.dp))
        Text("Zeit", fontWeight = FontWeight.SemiBold)
    }

    val statusText: @Composable RowScope.() -> Unit = { Text("Status", fontWeight = FontWeight.SemiBold) }

    /**
     * This builds its own Row with 14.dp horizontal and 12.dp vertical padding, because the lambda
     * takes no RowScope receiver. Icon and text are centred vertically, so the 14.dp lock lines up
     * with the 14.sp text.
     */
    val gesperrteNotiz: @Composable () -> Unit = {
        Row(
            modifier = Modifier.padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // farben is read each time the lambda composes, not when the object is created. The
            // tint therefore follows the current colours.
            Icon(
                imageVector = Icons.Filled.Lock,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = farben.textLeise,
            )
            Spacer(Modifier.width(8.dp))
            Text("Notiz oder Nachricht …", color = farben.textLeise, fontSize = 14.sp)
        }
    }

    val notizText: @Composable () -> Unit = { Text("Notiz (optional)") }

    /**
     * The Box centres KameraZeichen inside whatever slot receives this lambda. The drawing uses
     * the muted text colour.
     */
    val kameraSymbol: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { KameraZeichen(farbe = farben.textLeise) } }

    /**
     * The same centring Box is used as in kameraSymbol, but with an Add icon and a description for
     * screen readers.
     */
    val galerieSymbol: @Composable () -> Unit = { Box(contentAlignment = Alignment.Center) { Icon(imageVector = Icons.Filled.Add, contentDescription = "Aus der Galerie", tint = farben.textLeise) } }

    val beschreibungText: @Composable () -> Unit = { Text("Beschreibung (optional)") }

    val oeffnenText: @Composable RowScope.() -> Unit = { Text("Öffnen", fontWeight = FontWeight.SemiBold) }

    val loeschenText: @Composable RowScope.() -> Unit = { Text("Löschen", fontWeight = FontWeight.SemiBold) }

    /**
     * Unlike loeschenText, this label is red and has normal weight.
     */
    val loeschenBestaetigenText: @Composable RowScope.() -> Unit = { Text("Löschen", color = farben.rot) }

    val abbrechenText: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
}

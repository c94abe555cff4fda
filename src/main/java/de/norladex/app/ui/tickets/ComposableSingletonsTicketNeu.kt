/*
 * Provides fixed composable lambdas for finding or creating a customer. These cover the search
 * placeholder and icon, a button to add a new customer, an orange "Prüfung offen" badge, an
 * explanatory hint, and the save and choice labels. Each value is created once on the object and
 * then reused. RowScope lambdas fill button content rows, and plain lambdas fill other slots.
 * Orange text colours are read from farben when the lambdas compose.
 */
package de.norladex.app.ui.tickets

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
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
import androidx.compose.ui.unit.sp

import de.norladex.app.ui.farben

internal object ComposableSingletonsTicketNeuKt {

    val sucheHinweisText: @Composable () -> Unit = { Text("Firma, Name, Telefon oder Ort …") }

    val sucheSymbol: @Composable () -> Unit = { Icon(imageVector = Icons.Filled.Search, contentDescription = null) }

    /**
     * The AddCircle icon is separated from the label by an 8.dp spacer. The receiver is RowScope,
     * so both sit in one row.
     */
    val neuerKundeKnopf: @Composable RowScope.() -> Unit = {
        Icon(imageVector = Icons.Filled.AddCircle, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text = "Neuen Kunden anlegen", fontWeight = FontWeight.SemiBold)
    }

    /**
     * The small 8.dp by 2.dp padding and the 11.sp text keep the badge compact. With maxLines = 1
     * it never wraps, even in a narrow slot.
     */
    val pruefungOffenText: @Composable () -> Unit = {
        Text(
            text = "Prüfung offen",
            modifier = Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
            color = farben.orange,
            fontSize = 11.sp,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }

    /**
     * fillMaxWidth lets the long hint wrap across the whole available width. The 14.dp by 10.dp
     * padding keeps it off the edges.
     */
    val neuerKundeHinweisText: @Composable () -> Unit = {
        Text(
            text = "Tragen Sie ein, was Sie vor Ort wissen. Der Kunde ist sofort benutzbar; das Büro prüft und ergänzt die Angaben später.",
            modifier = Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 10.dp),
            color = farben.orange,
            fontSize = 13.sp,
        )
    }

    val diesenNehmenText: @Composable RowScope.() -> Unit = { Text("Diesen nehmen") }

    val trotzdemAnlegenText: @Composable RowScope.() -> Unit = { Text("Nein, trotzdem neu anlegen") }

    /**
     * This label and speichernText use 16.sp SemiBold, which is larger than the other labels in
     * this object.
     */
    val kundeAnlegenText: @Composable RowScope.() -> Unit = { Text("Kunde anlegen", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }

    val speichernText: @Composable RowScope.() -> Unit = { Text("Speichern", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }

    val speichernUndNaechstesText: @Composable RowScope.() -> Unit = { Text("Speichern & nächstes Ticket für diesen Kunden") }

    val fertigText: @Composable RowScope.() -> Unit = { Text("Fertig") }
}

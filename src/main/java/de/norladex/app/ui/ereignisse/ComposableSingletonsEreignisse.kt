/*
 * Holds reusable composable lambdas for the events screen: back and refresh icons with German
 * content descriptions, and a 13 sp mark-as-read label.
 */
package de.norladex.app.ui.ereignisse

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

object ComposableSingletonsEreignisse {

    val zurueckSymbol: @Composable () -> Unit = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zurück")
    }

    val aktualisierenSymbol: @Composable () -> Unit = {
        Icon(Icons.Filled.Refresh, contentDescription = "Aktualisieren")
    }

    /**
     * The RowScope receiver lets it fill content slots that expect a row scope.
     */
    val alsGelesenText: @Composable RowScope.() -> Unit = {
        Text("Als gelesen markieren", fontSize = 13.sp)
    }
}

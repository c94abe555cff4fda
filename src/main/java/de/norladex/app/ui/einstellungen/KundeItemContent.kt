package de.norladex.app.ui.einstellungen

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp

import de.norladex.app.daten.WahlKunde

// Listeneintrag eines Kunden mit Checkbox zum An- und Abwählen.
class KundeItemContent(
    private val items: List<WahlKunde>,
    private val gewaehltDelegate: MutableState<Set<Int>>
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(
        @Suppress("UNUSED_PARAMETER") scope: LazyItemScope,
        index: Int
    ) {
        val kunde = items[index]
        val an = kunde.id in gewaehltDelegate.value
        // Keyed on an and kunde so the lambda never toggles from a stale checked state.
        val umschalten: () -> Unit = remember(an, kunde) {
            {
                // A Set ignores duplicates, so adding an id already present changes nothing.
                gewaehltDelegate.value =
                    if (an) gewaehltDelegate.value - kunde.id else gewaehltDelegate.value + kunde.id
            }
        }

        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
            modifier = Modifier
                .fillMaxWidth()
                .clickable(onClick = umschalten)
        ) {
            // The Checkbox's new value is ignored, so a checkbox tap toggles exactly like a row
            // click.
            val onCheckedChange: (Boolean) -> Unit = remember(umschalten) { { _: Boolean -> umschalten() } }

            Checkbox(
                checked = an,
                onCheckedChange = onCheckedChange
            )
            Text(
                text = kunde.name,
                fontSize = 14.sp
            )
        }
    }
}

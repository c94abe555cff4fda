package de.norladex.app.ui.zeit

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import de.norladex.app.ui.farben

/**
 * Statische Composable-Lambdas aus `TimerStopp.kt`: Texte, Icon und
 * Button-Inhalte der Timer-Stopp-Dialoge.
 */
internal object ComposableSingletonsTimerStoppKt {

    /**
     * Each value is built once and shared by every recomposition, so these lambdas must not read
     * state or parameters; editing a text here changes it in every timer-stop dialog that uses it.
     */
    internal val `lambda$1549500936`: @Composable () -> Unit = { Text("Tätigkeit") }
    internal val `lambda$-2087083481`: @Composable () -> Unit = { Text("Was wurde gemacht?") }
    internal val `lambda$1370435521`: @Composable () -> Unit = { Icon(Icons.Filled.Close, null, Modifier.size(22.dp), Color.White) }
    /**
     * The RowScope receiver fits Material 3 button content slots; the red from farben marks
     * discarding as the destructive choice.
     */
    internal val `lambda$2103728800`: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("Verwerfen", color = farben.rot) }
    internal val `lambda$-260112862`: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("Abbrechen") }
    internal val `lambda$-1426136217`: @Composable () -> Unit = { Text("Timer verwerfen?") }
    internal val `lambda$-460573400`: @Composable () -> Unit = { Text("Die gelaufene Zeit wird nicht gebucht. Das lässt sich nicht rückgängig machen.") }
    internal val `lambda$-1234235307`: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("Nachfolger") }
    internal val `lambda$-816346605`: @Composable RowScope.() -> Unit = { androidx.compose.material3.Text("Bisherigen behalten") }
    internal val `lambda$875707886`: @Composable () -> Unit = { Text("Auf welchen Vertrag buchen?") }
}

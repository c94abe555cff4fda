/*
 * Holds fixed composable lambdas for the timer-stop dialogs' labels, titles, a close icon and
 * button contents; because each is a val in an object, each lambda is created once and reused by
 * every caller.
 */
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

    internal val taetigkeitText: @Composable () -> Unit = { Text("Tätigkeit") }
    internal val wasGemachtText: @Composable () -> Unit = { Text("Was wurde gemacht?") }
    /**
     * Passes null as the content description, so screen readers announce nothing for the icon; it
     * is drawn at 22 dp and tinted white.
     */
    internal val schliessenSymbol: @Composable () -> Unit = { Icon(Icons.Filled.Close, null, Modifier.size(22.dp), Color.White) }
    /**
     * The RowScope receiver fits slots such as a button's content parameter; the label is coloured
     * with farben.rot.
     */
    internal val verwerfenText: @Composable RowScope.() -> Unit = { Text("Verwerfen", color = farben.rot) }
    internal val abbrechenText: @Composable RowScope.() -> Unit = { Text("Abbrechen") }
    /**
     * The title and hint texts are plain () -> Unit lambdas, unlike the RowScope button labels.
     */
    internal val verwerfenFrageText: @Composable () -> Unit = { Text("Timer verwerfen?") }
    internal val verwerfenHinweisText: @Composable () -> Unit = { Text("Die gelaufene Zeit wird nicht gebucht. Das lässt sich nicht rückgängig machen.") }
    internal val nachfolgerText: @Composable RowScope.() -> Unit = { Text("Nachfolger") }
    internal val behaltenText: @Composable RowScope.() -> Unit = { Text("Bisherigen behalten") }
    internal val vertragFrageText: @Composable () -> Unit = { Text("Auf welchen Vertrag buchen?") }
}

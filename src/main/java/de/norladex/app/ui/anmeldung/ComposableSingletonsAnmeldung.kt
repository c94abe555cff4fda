/*
 * Keeps three fixed German text labels as shared composable lambdas, each with a RowScope receiver
 * so it can be passed wherever row-scoped content is expected.
 */
package de.norladex.app.ui.anmeldung

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

object ComposableSingletonsAnmeldung {
    internal val jetztRegistrierenText: @Composable RowScope.() -> Unit = {
        Text("Jetzt registrieren", fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
    /**
     * The color is a fixed, fully opaque ARGB value, so this label does not follow the theme's
     * text color.
     */
    internal val zurueckZurAnmeldungText: @Composable RowScope.() -> Unit =
        { Text(text = "Zur\u00fcck zur Anmeldung", color = Color(0xFFB8C6DE)) }
    internal val schliessenText: @Composable RowScope.() -> Unit =
        { Text(text = "Schlie\u00dfen") }
}

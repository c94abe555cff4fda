/*
 * Holds fixed composable lambdas with German labels and a back arrow, each created once and kept
 * in a singleton field so every caller passes the same instance into a slot. Lambdas with a
 * RowScope receiver fit row-laid-out slots such as button content, while the plain ones fit title
 * or text slots. The fields share no state and can be read in any order.
 */
package de.norladex.app.ui.einstellungen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import de.norladex.app.ui.farben

internal object ComposableSingletonsEinstellungenKt {
  /**
   * JvmField exposes each var as a plain static field without a getter.
   */
  @JvmField
  internal var geraetAbmeldenText: @Composable RowScope.() -> Unit = {
    Text("Von diesem Ger\u00e4t abmelden", fontWeight = FontWeight.SemiBold)
  }

  /**
   * The contentDescription gives screen readers a label, since the arrow shows no text.
   */
  @JvmField
  internal var zurueckSymbol: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zur\u00fcck")
  }

  @JvmField
  internal var kundenAuswaehlenText: @Composable RowScope.() -> Unit = {
    Text("Kunden ausw\u00e4hlen")
  }

  @JvmField
  internal var abmeldenFrageText: @Composable () -> Unit = {
    Text("Abmelden?")
  }

  @JvmField
  internal var abmeldenHinweisText: @Composable () -> Unit = {
    Text("Sie melden sich danach wieder mit Benutzername und Passwort an. Ein laufender Timer l\u00e4uft weiter.")
  }

  /**
   * The only lambda here that sets a color, taking red from farben.
   */
  @JvmField
  internal var abmeldenText: @Composable RowScope.() -> Unit = {
    Text("Abmelden", color = farben.rot)
  }

  @JvmField
  internal var abmeldenAbbrechenText: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  @JvmField
  internal var kundenwahlTitel: @Composable () -> Unit = {
    Text("Kunden ausw\u00e4hlen")
  }

  @JvmField
  internal var suchenText: @Composable () -> Unit = {
    Text("Suchen")
  }

  @JvmField
  internal var kundenwahlAbbrechenText: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  @JvmField
  internal var imBrowserText: @Composable RowScope.() -> Unit = {
    Text("Im Browser")
  }
}

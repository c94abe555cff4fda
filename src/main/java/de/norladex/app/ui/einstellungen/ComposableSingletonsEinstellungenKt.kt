package de.norladex.app.ui.einstellungen

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import de.norladex.app.ui.farben

/**
 * Fixed composable contents for the settings screens. None of these lambdas capture state, so each
 * field is one shared instance reused on every recomposition. The fields are mutable, so
 * reassigning one changes every place that reads it.
 */
internal object ComposableSingletonsEinstellungenKt {
  @JvmField
  internal var lambda1626816628: @Composable RowScope.() -> Unit = {
    Text("Von diesem Ger\u00e4t abmelden", fontWeight = FontWeight.SemiBold)
  }

  @JvmField
  internal var lambda438666671: @Composable () -> Unit = {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Zur\u00fcck")
  }

  @JvmField
  internal var lambda1551865744: @Composable RowScope.() -> Unit = {
    Text("Kunden ausw\u00e4hlen")
  }

  @JvmField
  internal var lambda1569585703: @Composable () -> Unit = {
    Text("Abmelden?")
  }

  @JvmField
  internal var lambda1818864104: @Composable () -> Unit = {
    Text("Sie melden sich danach wieder mit Benutzername und Passwort an. Ein laufender Timer l\u00e4uft weiter.")
  }

  /**
   * Red marks this logout confirmation as the destructive choice, unlike the plain "Abbrechen".
   */
  @JvmField
  internal var lambda1309155488: @Composable RowScope.() -> Unit = {
    Text("Abmelden", color = farben.rot)
  }

  @JvmField
  internal var lambda810598686: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  @JvmField
  internal var lambda1673253691: @Composable () -> Unit = {
    Text("Kunden ausw\u00e4hlen")
  }

  @JvmField
  internal var lambda1728244053: @Composable () -> Unit = {
    Text("Suchen")
  }

  @JvmField
  internal var lambda1359397878: @Composable RowScope.() -> Unit = {
    Text("Abbrechen")
  }

  @JvmField
  internal var lambda1650749794: @Composable RowScope.() -> Unit = {
    Text("Im Browser")
  }
}

package de.norladex.app.ui.einstellungen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * Colour arrives as a parameter, so one shared instance serves every tint.
 */
internal object ComposableSingletonsUnterseitenKt {
  @JvmField
  internal var lambda771891433: @Composable (Color) -> Unit = {
    Sonne(it)
  }

  @JvmField
  internal var lambda1005665824: @Composable (Color) -> Unit = {
    Mond(it)
  }

  @JvmField
  internal var lambda812734623: @Composable (Color) -> Unit = {
    Halb(it)
  }
}

/*
 * Stores three composable lambdas that pass a caller-supplied Color straight to Sonne, Mond or
 * Halb, so one instance fills any slot expecting such an icon.
 */
package de.norladex.app.ui.einstellungen

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

internal object ComposableSingletonsUnterseitenKt {
  @JvmField
  internal var sonneSymbol: @Composable (Color) -> Unit = {
    Sonne(it)
  }

  @JvmField
  internal var mondSymbol: @Composable (Color) -> Unit = {
    Mond(it)
  }

  @JvmField
  internal var halbSymbol: @Composable (Color) -> Unit = {
    Halb(it)
  }
}

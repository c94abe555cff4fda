package de.norladex.app

import android.content.Context

/** Der Vertriebsweg steht zum Bau fest. */
object Vertrieb {
  /**
   * A const val, so its value is fixed when the app is built.
   */
  const val UEBER_STORE = false

  /** Liefert keinen Selbst-Installer. */
  fun updateInstallieren(context: Context): (suspend (String, String, (Float) -> Unit) -> Unit)? = null
}

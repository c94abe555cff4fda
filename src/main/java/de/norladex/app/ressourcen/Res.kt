/*
 * Res is the entry point for this package's resources. Its two functions prepend the package's
 * composeResources root to a relative path, then either read the bytes or resolve a URI. Its
 * nested objects act as receivers for typed properties such as Res.drawable.logo_hell.
 */
@file:OptIn(InternalResourceApi::class)

package de.norladex.app.ressourcen

import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.readResourceBytes
import org.jetbrains.compose.resources.getResourceUri

public object Res {
  /**
   * Paths are relative, e.g. "font/inter.ttf" reads
   * composeResources/de.norladex.app.ressourcen/font/inter.ttf.
   */
  public suspend fun readBytes(path: String): ByteArray =
    readResourceBytes("composeResources/de.norladex.app.ressourcen/" + path)

  /**
   * Unlike readBytes, this does not suspend; it uses the same root prefix.
   */
  public fun getUri(path: String): String =
    getResourceUri("composeResources/de.norladex.app.ressourcen/" + path)

  public object drawable
  public object font
  public object string
  public object plurals
  public object array
}

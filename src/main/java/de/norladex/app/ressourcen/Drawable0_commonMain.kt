/*
 * Declares the logo_hell drawable as a lazily created resource under Res.drawable, with its PNG
 * path under the shared composeResources root, and registers it for the drawable map.
 */
@file:OptIn(InternalResourceApi::class)

package de.norladex.app.ressourcen

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/de.norladex.app.ressourcen/"

val Res.drawable.logo_hell: DrawableResource by lazy {
      DrawableResource(
  "drawable:logo_hell", setOf(
    ResourceItem(setOf(), "${MD}drawable/logo_hell.png", -1, -1),
  )
)
}

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, unlike the "drawable:"-prefixed id above.
  map.put("logo_hell", Res.drawable.logo_hell)
}

/*
 * Declares the inter font as a lazily created resource under Res.font, with its TTF file under the
 * shared composeResources root, and adds it to the font map under the key "inter".
 */
@file:OptIn(InternalResourceApi::class)

package de.norladex.app.ressourcen

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/de.norladex.app.ressourcen/"

val Res.font.inter: FontResource by lazy {
      FontResource(
  "font:inter", setOf(
    ResourceItem(setOf(), "${MD}font/inter.ttf", -1, -1),
  )
)
}

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  map.put("inter", Res.font.inter)
}

/*
 * Builds one lazily filled name-to-resource map per resource kind and exposes each as a read-only
 * property on Res. The drawable and font maps are filled on first access by collector functions
 * that register entries under short names such as "logo_hell". The string, string-array and plural
 * maps start empty and get nothing added here. Each Lazy uses the default synchronized mode, so
 * the first reader builds its map once and every later access sees that same instance.
 */
@file:OptIn(InternalResourceApi::class)

package de.norladex.app.ressourcen

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

private val allDrawableResourcesLazy: Lazy<MutableMap<String, DrawableResource>> = lazy {
    val map: MutableMap<String, DrawableResource> = mutableMapOf(
    )
    _collectCommonMainDrawable0Resources(map)
    return@lazy map
}

/**
 * Delegating to the private Lazy keeps the mutable type hidden, so callers only get a Map.
 */
val Res.allDrawableResources: Map<String, DrawableResource> by allDrawableResourcesLazy

private val allStringResourcesLazy: Lazy<MutableMap<String, StringResource>> = lazy {
    val map: MutableMap<String, StringResource> = mutableMapOf(
    )
    return@lazy map
}

val Res.allStringResources: Map<String, StringResource> by allStringResourcesLazy

private val allStringArrayResourcesLazy: Lazy<MutableMap<String, StringArrayResource>> = lazy {
    val map: MutableMap<String, StringArrayResource> = mutableMapOf(
    )
    return@lazy map
}

val Res.allStringArrayResources: Map<String, StringArrayResource> by allStringArrayResourcesLazy

private val allPluralStringResourcesLazy: Lazy<MutableMap<String, PluralStringResource>> = lazy {
    val map: MutableMap<String, PluralStringResource> = mutableMapOf(
    )
    return@lazy map
}

val Res.allPluralStringResources: Map<String, PluralStringResource> by allPluralStringResourcesLazy

private val allFontResourcesLazy: Lazy<MutableMap<String, FontResource>> = lazy {
    val map: MutableMap<String, FontResource> = mutableMapOf(
    )
    _collectCommonMainFont0Resources(map)
    return@lazy map
}

val Res.allFontResources: Map<String, FontResource> by allFontResourcesLazy

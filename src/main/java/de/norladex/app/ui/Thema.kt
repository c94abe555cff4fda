/*
 * Builds the app theme from two fixed palettes. TimeFlowThema picks the light or dark palette from
 * its flag, which defaults to the system setting. It derives a Material 3 color scheme from that
 * same palette. It then provides the palette through a static composition local, read via farben,
 * and the scheme through MaterialTheme together with fixed corner shapes and Inter typography. The
 * default content color is set to the palette text color. Reading farben outside TimeFlowThema
 * yields the light palette.
 */
package de.norladex.app.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Shapes
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import de.norladex.app.ressourcen.Res
import de.norladex.app.ressourcen.inter

import org.jetbrains.compose.resources.Font

/** Die Hauptfarbe der App. */
val marke = Color(0xFF0877F9)
/**
 * Passed into the light palette below; the dark palette supplies its own colors in those slots.
 */
val MarkeDunkel = Color(0xFF0663D2)
val navy = Color(0xFF071B3D)

/** Feste Palette für den Hellmodus. */
private val Hell = Farben(
    Color(0xFFF6F9FD),
    Color(0xFFFFFFFF),
    Color(0xFFE4EAF2),
    Color(0xFF0B1B3F),
    Color(0xFF65758B),
    Color(0xFFE8F1FE),
    MarkeDunkel,
    Color(0xFF15803D),
    Color(0xFFE7F6EC),
    Color(0xFFDC2626),
    Color(0xFFFDECEC),
    Color(0xFFB45309),
    Color(0xFFFEF4E2),
    navy,
)

/** Feste Palette für den Dunkelmodus. */
private val Dunkel = Farben(
    Color(0xFF0A1220),
    Color(0xFF121C2E),
    Color(0xFF233149),
    Color(0xFFE8EEF8),
    Color(0xFF93A3BC),
    Color(0xFF12305C),
    Color(0xFF7FB6FF),
    Color(0xFF4ADE80),
    Color(0xFF0F2F1E),
    Color(0xFFF87171),
    Color(0xFF3A1414),
    Color(0xFFFBBF24),
    Color(0xFF33240C),
    Color(0xFF1B2A45),
)

/**
 * Static local: a new provided value recomposes everything under the provider rather than only the
 * readers. This is acceptable because the palette only changes when the mode flips. Hell is the
 * fallback when no TimeFlowThema encloses the reader.
 */
private val LokaleFarben = staticCompositionLocalOf { Hell }

/** Aktuelle Farben – überall im UI statt fester Werte. */
val farben: Farben @Composable get() = LokaleFarben.current

/** Theme der App: stellt [farben] und das passende Material-Farbschema bereit. */
@Composable
fun TimeFlowThema(dunkel: Boolean = isSystemInDarkTheme(), inhalt: @Composable () -> Unit) {
    // One flag drives both palette and scheme, so Material components and farben readers always
    // show the same mode.
    val palette = if (dunkel) Dunkel else Hell
    val scheme = if (dunkel) {
        // Both branches map the same palette fields to the same roles; only the builder differs.
        // Roles not listed here keep the dark or light Material defaults. Primary is marke in both
        // modes.
        darkColorScheme(
            primary = marke, onPrimary = Color.White,
            primaryContainer = palette.markeHell, onPrimaryContainer = palette.markeAufHell,
            background = palette.grund, onBackground = palette.text,
            surface = palette.flaeche, onSurface = palette.text,
            surfaceVariant = palette.grund, onSurfaceVariant = palette.textLeise,
            error = palette.rot, onError = Color.White,
            outline = palette.rand, outlineVariant = palette.rand,
            surfaceContainer = palette.flaeche, surfaceContainerHigh = palette.flaeche,
        )
    } else {
        lightColorScheme(
            primary = marke, onPrimary = Color.White,
            primaryContainer = palette.markeHell, onPrimaryContainer = palette.markeAufHell,
            background = palette.grund, onBackground = palette.text,
            surface = palette.flaeche, onSurface = palette.text,
            surfaceVariant = palette.grund, onSurfaceVariant = palette.textLeise,
            error = palette.rot, onError = Color.White,
            outline = palette.rand, outlineVariant = palette.rand,
            surfaceContainer = palette.flaeche, surfaceContainerHigh = palette.flaeche,
        )
    }

    // The palette is provided outermost so it is visible to MaterialTheme's content. The content
    // color override sits innermost, so it takes precedence over any value from the outer layers.
    CompositionLocalProvider(LokaleFarben provides palette) {
        // schrift() runs on every recomposition of TimeFlowThema, building a fresh FontFamily and
        // Typography each time.
        MaterialTheme(colorScheme = scheme, shapes = Formen, typography = schrift()) {
            // Standard-Inhaltsfarbe aus der Palette setzen.
            CompositionLocalProvider(LocalContentColor provides palette.text) { inhalt() }
        }
    }
}

/** Feste Rundungen für die App. */
private val Formen = Shapes(
    small = RoundedCornerShape(10.dp),
    medium = RoundedCornerShape(12.dp),
    large = RoundedCornerShape(14.dp),
    extraLarge = RoundedCornerShape(22.dp),
)

/** Material-Typografie, alle Stile in Inter. */
@Composable
private fun schrift(): Typography {
    // One font resource is registered under four weights, so Normal, Medium, SemiBold and Bold all
    // resolve to it. Font here is composable, which is why schrift must be composable.
    val inter = FontFamily(
        Font(Res.font.inter, FontWeight.Normal),
        Font(Res.font.inter, FontWeight.Medium),
        Font(Res.font.inter, FontWeight.SemiBold),
        Font(Res.font.inter, FontWeight.Bold),
    )
    // Copying from the default Typography keeps Material's sizes, line heights and weights; only
    // the font family changes.
    val basis = Typography()
    // All 15 Material text styles are listed, so none keeps the default family.
    return Typography(
        displayLarge = basis.displayLarge.copy(fontFamily = inter),
        displayMedium = basis.displayMedium.copy(fontFamily = inter),
        displaySmall = basis.displaySmall.copy(fontFamily = inter),
        headlineLarge = basis.headlineLarge.copy(fontFamily = inter),
        headlineMedium = basis.headlineMedium.copy(fontFamily = inter),
        headlineSmall = basis.headlineSmall.copy(fontFamily = inter),
        titleLarge = basis.titleLarge.copy(fontFamily = inter),
        titleMedium = basis.titleMedium.copy(fontFamily = inter),
        titleSmall = basis.titleSmall.copy(fontFamily = inter),
        bodyLarge = basis.bodyLarge.copy(fontFamily = inter),
        bodyMedium = basis.bodyMedium.copy(fontFamily = inter),
        bodySmall = basis.bodySmall.copy(fontFamily = inter),
        labelLarge = basis.labelLarge.copy(fontFamily = inter),
        labelMedium = basis.labelMedium.copy(fontFamily = inter),
        labelSmall = basis.labelSmall.copy(fontFamily = inter),
    )
}

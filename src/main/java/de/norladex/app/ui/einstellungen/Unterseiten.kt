/*
 * Builds the sub-pages of the settings tab: a reusable menu row, an appearance chooser and an app
 * info page. The appearance page lays out three equal tiles, and each tile gets its colour from
 * whether it matches the current choice and passes that colour to a small icon drawn on a canvas.
 * Taps only report the chosen key through a callback and do not store anything here. The info page
 * reads version and server data from `Plattform`, shows fixed provider details, and opens phone,
 * mail and web targets through the composition's `UriHandler`, ignoring any failure.
 */
package de.norladex.app.ui.einstellungen

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.cos
import kotlin.math.sin

import de.norladex.app.Plattform
import de.norladex.app.ui.Etikett
import de.norladex.app.ui.Karte
import de.norladex.app.ui.farben
import de.norladex.app.ui.marke

// Die Unterseiten des Einstellungs-Tabs.

private const val ANBIETER = "Musterfirma \u2013 Erika Beispiel"
private const val ANSCHRIFT = "Beispielweg 1, 12345 Musterstadt, Deutschland"
private const val EMAIL = "support@zeitapp.example"
private const val TELEFON = "01234 5678900"
/**
 * Only this compact form goes into the `tel:` link, while `TELEFON` is the spaced version shown on
 * screen.
 */
private const val TELEFON_WAEHLBAR = "+4912345678900"
private const val USTID = "DE000000000"

/** Eine Zeile der Einstellungen: Symbol, Titel, Standhinweis und Pfeil. */
@Composable
fun Menuezeile(symbol: ImageVector, titel: String, stand: String, klick: () -> Unit) {
    // `clip` comes before `clickable`, so the press ripple follows the rounded corners. `padding`
    // comes after it, so the padded area is still inside the tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .clickable(onClick = klick)
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null content description keeps the icon out of accessibility output, so only the two
        // texts describe the row.
        Icon(symbol, null, Modifier.size(22.dp), tint = farben.markeAufHell)
        Spacer(Modifier.width(14.dp))
        // `weight(1f)` lets the text column take all leftover width, which pushes the arrow to the
        // trailing edge.
        Column(Modifier.weight(1f)) {
            Text(titel, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Text(stand, color = farben.textLeise, fontSize = 12.5.sp)
        }
        Icon(
            Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = farben.textLeise,
        )
    }
}

/** Die Darstellung: drei Wahlkacheln. */
@Composable
fun DarstellungSeite(wahl: String, setze: (String) -> Unit) {
    // Each tile has `weight(1f)`, so the row is split into equal thirds whatever the title lengths
    // are.
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Only the keys "hell", "dunkel" and "system" are sent to `setze`. Any other `wahl` value
        // leaves every tile unselected.
        Wahlkachel(
            titel = "Hell",
            gewaehlt = wahl == "hell",
            modifier = Modifier.weight(1f),
            klick = { setze("hell") },
        ) { Sonne(it) }
        Wahlkachel(
            titel = "Dunkel",
            gewaehlt = wahl == "dunkel",
            modifier = Modifier.weight(1f),
            klick = { setze("dunkel") },
        ) { Mond(it) }
        Wahlkachel(
            titel = "Automatisch",
            gewaehlt = wahl == "system",
            modifier = Modifier.weight(1f),
            klick = { setze("system") },
        ) { Halb(it) }
    }
    // `DarstellungSeite` has no container of its own, so this note and the row above are placed by
    // the caller's layout.
    Text(
        "„Automatisch“ richtet sich nach der Einstellung Ihres Handys. " +
            "Die Wahl gilt nur für dieses Gerät.",
        modifier = Modifier.padding(horizontal = 2.dp),
        color = farben.textLeise,
        fontSize = 12.sp,
    )
}

/** Eine Wahlkachel der Darstellung mit gezeichnetem Symbol und Titel. */
@Composable
private fun Wahlkachel(
    titel: String,
    gewaehlt: Boolean,
    modifier: Modifier,
    klick: () -> Unit,
    symbol: @Composable (Color) -> Unit,
) {
    // Only the icon takes this colour. The border, background and title pick their own selected or
    // unselected variants below.
    val farbe = if (gewaehlt) marke else farben.textLeise
    // Clipping to the same 14 dp shape as the `Surface` keeps the ripple inside the rounded
    // border.
    Surface(
        modifier = modifier.clip(RoundedCornerShape(14.dp)).clickable(onClick = klick),
        shape = RoundedCornerShape(14.dp),
        color = if (gewaehlt) farben.markeHell else farben.flaeche,
        border = BorderStroke(
            if (gewaehlt) 2.dp else 1.dp,
            if (gewaehlt) marke else farben.rand,
        ),
    ) {
        Column(
            Modifier.padding(horizontal = 6.dp, vertical = 18.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            symbol(farbe)
            Spacer(Modifier.height(10.dp))
            // With `maxLines = 1`, a title that is too long for a third of the row is cut off
            // instead of wrapping.
            Text(
                titel,
                color = if (gewaehlt) farben.markeAufHell else farben.text,
                fontSize = 13.5.sp,
                fontWeight = if (gewaehlt) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
            )
        }
    }
}

/**
 * Draws a sun with a filled core and eight rays, all scaled to the canvas width. Ray i points at
 * angle i·π/4, so the rays are 45° apart. At 34 dp each ray runs from 10.88 dp to 15.64 dp from
 * the centre with a 2.55 dp stroke. Its round cap adds 1.275 dp, which reaches 16.915 dp and still
 * fits inside the 17 dp half-width.
 */
@Composable
internal fun Sonne(farbe: Color) {
    Canvas(Modifier.size(34.dp)) {
        // Every size below is a fraction of the full canvas width. At 34 dp the core circle has a
        // radius of 6.8 dp.
        val breite = size.width
        val zentrum = Offset(breite / 2f, size.height / 2f)
        drawCircle(farbe, radius = breite * 0.2f, center = zentrum)
        repeat(8) { i ->
            val winkel = Math.PI * i / 4
            val richtung = Offset(cos(winkel).toFloat(), sin(winkel).toFloat())
            drawLine(farbe, zentrum + richtung * (breite * 0.32f), zentrum + richtung * (breite * 0.46f),
                strokeWidth = breite * 0.075f, cap = StrokeCap.Round)
        }
    }
}

/**
 * Draws a filled crescent by subtracting one circle from another with `PathOperation.Difference`.
 * At 34 dp the outer circle has a radius of 13.6 dp.
 */
@Composable
internal fun Mond(farbe: Color) {
    Canvas(Modifier.size(34.dp)) {
        val breite = size.width
        val zentrum = Offset(breite / 2f, size.height / 2f)
        val sichel = Path.combine(
            PathOperation.Difference,
            Path().apply { addOval(Rect(zentrum, breite * 0.4f)) },
            Path().apply {
                // This removes a 0.34·breite circle shifted 0.2·breite right and 0.14·breite up from
                // the 0.4·breite circle, leaving a crescent whose hollow faces the upper right.
                // Rect(center, radius) gives the square bounds of that circle.
                addOval(Rect(zentrum + Offset(breite * 0.2f, -breite * 0.14f), breite * 0.34f))
            },
        )
        // `drawPath` fills by default, so the crescent is drawn as a solid shape rather than an
        // outline.
        drawPath(sichel, farbe)
    }
}

/**
 * Draws the "automatic" icon: a ring with its left half filled in. At 34 dp the ring radius is
 * 12.92 dp.
 */
@Composable
internal fun Halb(farbe: Color) {
    Canvas(Modifier.size(34.dp)) {
        val breite = size.width
        val zentrum = Offset(breite / 2f, size.height / 2f)
        // The 0.38·breite radius plus half the 0.075·breite stroke reaches 0.4175·breite, so the
        // ring is not cut off at the canvas edge.
        val kreisR = breite * 0.38f
        drawCircle(
            farbe, kreisR, zentrum, style = Stroke(width = breite * 0.075f),
        )
        // Linke Hälfte gefüllt
        drawArc(
            farbe,
            startAngle = 90f,
            sweepAngle = 180f,
            useCenter = true,
            topLeft = zentrum - Offset(kreisR, kreisR),
            size = Size(kreisR * 2, kreisR * 2),
        )
    }
}

// Fehler beim Öffnen (etwa ohne passendes Programm) werden übergangen.
private fun oeffnen(handler: UriHandler, adresse: String) {
    // The `Result` is discarded, so callers get no signal that opening failed.
    runCatching { handler.openUri(adresse) }
}

/**
 * Die App-Info: Version, der Anbieter mit Impressums-Daten und die
 * Rechtsseiten, die im Browser geöffnet werden.
 */
@Composable
fun InfoSeite(plattform: Plattform) {
    // Read once here; every click lambda below captures this same handler.
    val handler = LocalUriHandler.current

    Karte {
        Text("TimeFlow24", fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            "Zeiterfassung, Projekte und Tickets in einem",
            color = farben.textLeise,
            fontSize = 13.sp,
        )
        Spacer(Modifier.height(12.dp))
        Angabe("Version", "${plattform.versionsname} (Build ${plattform.versionscode})")
        Angabe("Verbunden mit", plattform.basisUrl.substringAfter("://"))
    }

    Etikett("Anbieter", Modifier.padding(start = 2.dp, top = 6.dp))
    Karte {
        Text(ANBIETER, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
        Text(ANSCHRIFT, color = farben.textLeise, fontSize = 13.sp)
        Spacer(Modifier.height(10.dp))
        // The visible text and the link differ: the spaced number is shown, and the dialable form
        // is dialled.
        Verweis("Telefon", TELEFON) { oeffnen(handler, "tel:$TELEFON_WAEHLBAR") }
        Verweis("E-Mail", EMAIL) { oeffnen(handler, "mailto:$EMAIL") }
        Verweis("Web", "zeitapp.example") { oeffnen(handler, "https://zeitapp.example/") }
        Angabe("USt-IdNr.", USTID)
    }

    Etikett("Rechtliches", Modifier.padding(start = 2.dp, top = 6.dp))
    Karte {
        // Each entry pairs a title with a path that is appended to the fixed web base. The
        // trailing slash is part of the path.
        listOf(
            "Impressum" to "impressum/",
            "Datenschutz" to "datenschutz/",
            "AGB" to "agb/",
        ).forEachIndexed { i, (titel, pfad) ->
            if (i > 0) HorizontalDivider(
                Modifier.padding(vertical = 4.dp), color = farben.rand,
            )
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { oeffnen(handler, "https://zeitapp.example/$pfad") }
                    .padding(vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(titel, Modifier.weight(1f), fontSize = 14.5.sp, fontWeight = FontWeight.Medium)
                Icon(
                    Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                    tint = farben.textLeise,
                )
            }
        }
    }

    Text(
        "© ${plattform.jahr} $ANBIETER. Alle Rechte vorbehalten.\n" +
            "TimeFlow24 ist ein Produkt von Musterfirma. " +
            "Entwickelt und gehostet in Deutschland.",
        Modifier.fillMaxWidth().padding(horizontal = 2.dp, vertical = 6.dp),
        color = farben.textLeise,
        fontSize = 12.sp,
        lineHeight = 17.sp,
    )
}

/**
 * Shows a label and value side by side. The label column is fixed at 104 dp, so values in `Angabe`
 * and `Verweis` rows start at the same x. `Alignment.Top` keeps the label on the first line when a
 * value wraps.
 */
@Composable
private fun Angabe(name: String, wert: String) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            name, Modifier.width(104.dp),
            color = farben.textLeise,
            fontSize = 13.5.sp,
        )
        Text(wert, fontSize = 13.5.sp)
    }
}

/** Eine Angabe, die sich antippen lässt — anrufen, schreiben, öffnen. */
@Composable
private fun Verweis(name: String, wert: String, klick: () -> Unit) {
    // Uses the same 104 dp label layout as `Angabe`, so linked and plain rows line up inside one
    // card. If one width changes, the other must change with it. The value is shown in the brand
    // colour to mark it as tappable.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(6.dp))
            .clickable(onClick = klick)
            .padding(vertical = 3.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            name, Modifier.width(104.dp),
            color = farben.textLeise,
            fontSize = 13.5.sp,
        )
        Text(
            wert, color = farben.markeAufHell,
            fontSize = 13.5.sp,
            fontWeight = FontWeight.Medium,
        )
    }
}

/*
 * Stateless Compose building blocks for ticket lists and timer controls, styled from the shared
 * `farben` values, `navy` and `MaterialTheme` shapes. A ticket row reads a `TicketKurz` and hands
 * it to the status pill, which picks the colours and label for it. The timer symbols have no click
 * handling of their own. They are passed as `inhalt` into the round button, which supplies size,
 * gradient, dimming, click handling and the spoken description. No composable here keeps state, so
 * every look follows from the parameters on each recomposition.
 */
package de.norladex.app.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import de.norladex.app.daten.TicketKurz

/** Karte: Fläche mit feiner Linie und großer Rundung. */
@Composable
fun Karte(modifier: Modifier = Modifier, inhalt: @Composable ColumnScope.() -> Unit) {
    // `fillMaxWidth` is chained after the caller's modifier, so a card always stretches across the
    // width it is given.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        color = farben.flaeche,
        border = BorderStroke(1.dp, farben.rand),
    ) {
        // The padding sits on the inner column, so content keeps its distance from the border, and
        // `inhalt` runs in `ColumnScope` for vertical stacking.
        Column(Modifier.padding(horizontal = 14.dp, vertical = 12.dp)) { inhalt() }
    }
}

/** Kleines Großbuchstaben-Etikett über Feldern. */
@Composable
fun Etikett(text: String, modifier: Modifier = Modifier) {
    // Callers may pass any casing, because `uppercase()` normalises the text before display.
    Text(
        text.uppercase(),
        modifier = modifier,
        color = farben.textLeise,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        letterSpacing = 0.5.sp,
    )
}

/**
 * Statuspille: Antwort (neueKundenantwort) > offen > in_bearbeitung
 * > gelöst > Rohtext.
 */
@Composable
fun Statuspille(ticket: TicketKurz) {
    // Branch order decides precedence. A ticket with status "geloest" and `neueKundenantwort` set
    // shows "Antwort", because the flag is tested first. Unknown status values fall through to
    // their raw `statusText`.
    val (bg, fg, label) = when {
        ticket.neueKundenantwort -> Triple(farben.rotHell, farben.rot, "Antwort")
        ticket.status == "offen" -> Triple(farben.orangeHell, farben.orange, "Offen")
        ticket.status == "in_bearbeitung" -> Triple(farben.markeHell, farben.markeAufHell, "In Arbeit")
        ticket.status == "geloest" -> Triple(farben.gruenHell, farben.gruen, "Gelöst")
        else -> Triple(farben.grund, farben.textLeise, ticket.statusText)
    }
    // Modifier order matters here: the clip comes before the background so the fill is
    // pill-shaped, and the padding comes last so it lies inside the coloured area.
    Row(
        modifier = Modifier
            .clip(CircleShape)
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(5.dp),
    ) {
        // This is the small dot before the label, drawn in the same foreground colour as the text.
        Box(
            Modifier
                .size(5.dp)
                .clip(CircleShape)
                .background(fg),
        )
        Text(label, color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Eine Ticketzeile: Nummer, Titel, Kunde, Statuspille. */
@Composable
fun Ticketzeile(ticket: TicketKurz, modifier: Modifier = Modifier) {
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // The weighted column takes all width left over after the pill and spacer. Long titles and
        // customer names are therefore ellipsised, while the pill keeps its natural size.
        Column(Modifier.weight(1f)) {
            Text(
                ticket.nummer,
                color = farben.markeAufHell,
                fontSize = 11.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                ticket.titel,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // When `kunde` is null, the customer line is left out entirely and the row becomes
            // shorter.
            ticket.kunde?.let {
                Text(
                    it.name,
                    color = farben.textLeise,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        Spacer(Modifier.width(10.dp))
        Statuspille(ticket)
    }
}

/**
 * Kreis-Kürzel, weiß auf Navy.
 */
@Composable
fun Kuerzel(text: String, modifier: Modifier = Modifier) {
    // The badge has a fixed 34 dp diameter with the text centred, so callers are expected to pass
    // a short string.
    Box(
        modifier = modifier
            .size(34.dp)
            .clip(CircleShape)
            .background(navy),
        contentAlignment = Alignment.Center,
    ) {
        Text(text, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    }
}

// ---------------------------------------------------------------------------
//  Timer — Zeichen: Pause (zwei Balken), Kamera, Stopp
// ---------------------------------------------------------------------------

/** Pause-Zeichen: zwei Balken. */
@Composable
fun PauseZeichen(farbe: Color = Color.White, hoehe: Dp = 13.dp) {
    // Every measure scales with `hoehe`. At the default of 13 dp, each bar is 3.9 dp wide, the gap
    // is 2.99 dp and the corner radius is 1.04 dp, giving a width of 10.79 dp.
    Row(
        horizontalArrangement = Arrangement.spacedBy(hoehe * 0.23f),
        verticalAlignment = Alignment.Top,
    ) {
        repeat(2) {
            Box(
                Modifier
                    .size(hoehe * 0.30f, hoehe)
                    .clip(RoundedCornerShape(hoehe * 0.08f))
                    .background(farbe),
            )
        }
    }
}

/**
 * Großer Rund-Knopf mit Verlaufsfläche.
 */
@Composable
fun Rundknopf(
    farbe: Timerfarbe,
    groesse: Dp,
    beschreibung: String,
    klick: () -> Unit,
    an: Boolean = true,
    schatten: Boolean = true,
    inhalt: @Composable () -> Unit,
) {
    // The shadow is applied before the clip so it is drawn outside the circle. The clip precedes
    // the gradient and `clickable`, so the fill and the press ripple stay round. When `an` is
    // false, the button is drawn at 0.55 alpha and clicks are disabled.
    Box(
        modifier = Modifier
            .size(groesse)
            .alpha(if (an) 1f else 0.55f)
            .then(if (schatten) Modifier.shadow(8.dp, CircleShape) else Modifier)
            .clip(CircleShape)
            .background(Brush.linearGradient(listOf(farbe.oben, farbe.unten)))
            .clickable(enabled = an, role = Role.Button, onClick = klick)
            .semantics {
                // The content is only a drawn symbol, so this description is what accessibility
                // services announce for the button.
                contentDescription = beschreibung
            },
        contentAlignment = Alignment.Center,
    ) { inhalt() }
}

/** Kamera-Zeichen: Körper in der Zeichenfarbe, Objektiv halbtransparent dunkel. */
@Composable
fun KameraZeichen(farbe: Color = Color.White) {
    Box(contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            // This is a narrow tab rounded only on top, stacked above the body to form the
            // camera's viewfinder hump.
            Box(
                Modifier
                    .size(9.dp, 3.dp)
                    .clip(RoundedCornerShape(
                        topStart = 2.dp, topEnd = 2.dp))
                    .background(farbe),
            )
            Box(
                Modifier
                    .size(24.dp, 16.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(farbe),
                contentAlignment = Alignment.Center,
            ) {
                // The lens is a translucent dark circle drawn over the body, so the body colour
                // still tints it.
                Box(
                    Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(Color(0x66000000)),
                )
            }
        }
    }
}

/** Stopp-Zeichen: abgerundetes Quadrat. */
@Composable
fun StoppZeichen(farbe: Color = Color.White, kante: Dp = 12.dp) {
    // The corner radius is proportional to `kante`; at the default of 12 dp it is 2.04 dp.
    Box(
        Modifier
            .size(kante)
            .clip(RoundedCornerShape(kante * 0.17f))
            .background(farbe),
    )
}

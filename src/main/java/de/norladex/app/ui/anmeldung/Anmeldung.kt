/*
 * Draws the login screen from three state flows of AnmeldungViewModel and shows either the
 * password step or, once the model's state holds a two-factor question in frage, the code step.
 * Every input and button goes back to the model through method references such as benutzername,
 * passwort, merken, code, anmelden, codeSenden and zurueck, so the screen keeps no form state of
 * its own apart from the logo dialog flag. One error line and one main button serve both steps,
 * and their action and label switch on whether frage is null. Private helpers draw the text
 * fields, the company logo with its greeting dialog, the registration hint and the "oder" divider.
 */
package de.norladex.app.ui.anmeldung

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import coil3.compose.AsyncImage
import de.norladex.app.daten.Gruss
import de.norladex.app.ressourcen.Res
import de.norladex.app.ressourcen.logo_hell
import de.norladex.app.ui.marke
import de.norladex.app.ui.navy
import org.jetbrains.compose.resources.painterResource
import org.koin.compose.viewmodel.koinViewModel

/** Anmelde-Oberfläche: Benutzername, Passwort, optional der 2-Faktor-Schritt. */
@Composable
fun AnmeldungScreen(model: AnmeldungViewModel = koinViewModel()) {
    // These flows are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the whole screen.
    val zustand by model.zustand.collectAsStateWithLifecycle()
    val hinweis by model.hinweis.collectAsStateWithLifecycle()
    // This flag only decides whether the registration hint and the divider appear; the login
    // fields are shown either way.
    val schonAngemeldet by model.schonAngemeldet.collectAsStateWithLifecycle()

    // safeDrawingPadding keeps the content clear of system bars and cutouts, and imePadding then
    // adds room for the on-screen keyboard, so the centred column moves up instead of sitting
    // under the keyboard.
    Box(
        Modifier
            .fillMaxSize()
            .background(navy)
            .safeDrawingPadding()
            .imePadding(),
    ) {
        // widthIn comes before fillMaxWidth, so the column fills the width only up to 420dp. On an
        // 800dp screen it is 420dp wide and centred, leaving 364dp for content after the 28dp side
        // padding. verticalScroll lets the fields scroll when the keyboard leaves too little
        // height.
        Column(
            modifier = Modifier
                .align(Alignment.Center)
                .widthIn(max = 420.dp)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 28.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // gruss may be null, and Logo then falls back to the app's own image.
            Logo(zustand.gruss)
            Spacer(Modifier.height(14.dp))

            // The model's hint appears above both steps whenever it is non-null.
            hinweis?.let {
                Text(
                    text = it,
                    color = Color(0xFFB8C6DE),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // A null frage means the password step and a non-null frage means the code step; the
            // two branches never show together.
            if (zustand.frage == null) {
                // Der Hinweis auf die Registrierung erscheint nur, solange noch
                // niemand angemeldet ist.
                if (!schonAngemeldet) {
                    Registrierung(model.registrierungsAdresse)
                    OderLinie()
                }
                // No fertig is passed and the IME action is Next, so the keyboard key keeps its
                // default behaviour and moves focus on to the password field instead of
                // submitting.
                Feld(
                    wert = zustand.benutzername,
                    aendern = model::benutzername,
                    name = "Benutzername",
                    optionen = KeyboardOptions(
                        keyboardType = KeyboardType.Email,
                        imeAction = ImeAction.Next,
                        autoCorrectEnabled = false,
                    ),
                )
                // fertig is anmelden, so pressing Done on the keyboard submits exactly like the
                // main button.
                Feld(
                    wert = zustand.passwort,
                    aendern = model::passwort,
                    name = "Passwort",
                    geheim = true,
                    fertig = model::anmelden,
                    optionen = KeyboardOptions(
                        keyboardType = KeyboardType.Password,
                        imeAction = ImeAction.Done,
                    ),
                )
                // Die ganze Zeile schaltet den Haken um.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .clickable { model.merken(!zustand.merken) },
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.Start,
                ) {
                    // The checkbox passes its new value straight to merken, while the row click
                    // above sends the negation of the current zustand.merken, so both paths end in
                    // the same model call.
                    Checkbox(
                        checked = zustand.merken,
                        onCheckedChange = model::merken,
                        colors = CheckboxDefaults.colors(
                            checkedColor = marke,
                            uncheckedColor = Color(0x80FFFFFF),
                            checkmarkColor = Color.White,
                        ),
                    )
                    Column(
                        Modifier.padding(end = 8.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start,
                    ) {
                        Text(
                            text = "Auf diesem Gerät angemeldet bleiben",
                            color = Color.White,
                            fontSize = 14.sp,
                        )
                        // Only this explanatory text depends on merken; how long the login is
                        // actually kept is decided outside this screen.
                        Text(
                            text = if (zustand.merken) {
                                "Bis zum nächsten Neustart des Handys – " +
                                    "auch der Code wird bis dahin nicht mehr abgefragt."
                            } else {
                                "Ohne Haken melden Sie sich nach dem Schließen der App neu an. " +
                                    "Meldungen zeigen dann nur, dass es Neues gibt."
                            },
                            color = Color(0xFFA9BAD6),
                            fontSize = 12.sp,
                            lineHeight = 16.sp,
                        )
                    }
                }
            } else {
                // zustand.frage was checked as non-null at the branch above; holding it in frage avoids
                // repeating the assertion for each field.
                val frage = zustand.frage!!
                // Only the verfahren value "email" gets the e-mail text, and every other value
                // gets the authenticator text. If adresse is blank, the sentence reads "Wir haben
                // einen Code an Ihre E-Mail-Adresse geschickt."
                Text(
                    text = when (frage.verfahren) {
                        "email" ->
                            "Wir haben einen Code an " +
                                (frage.adresse.ifBlank { "Ihre E-Mail-Adresse" }) + " geschickt."
                        else -> "Bitte den Code aus Ihrer Authenticator-App eingeben."
                    },
                    color = Color(0xFFB8C6DE),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                )
                // NumberPassword only picks a digit keyboard; geheim stays false, so the code is
                // shown unmasked. Done sends the code through codeSenden.
                Feld(
                    wert = zustand.code,
                    aendern = model::code,
                    name = "Code",
                    fertig = model::codeSenden,
                    optionen = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done,
                    ),
                )
            }

            // The model's error appears under both steps, directly above the button.
            zustand.meldung?.let {
                Text(
                    text = it,
                    color = Color(0xFFFCA5A5),
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                )
            }

            // The action depends on the step: anmelden without frage, codeSenden with it. While
            // laedt is true the button is disabled, so a second tap cannot start another request
            // during a running one.
            Button(
                onClick = if (zustand.frage == null) model::anmelden else model::codeSenden,
                enabled = !zustand.laedt,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(50.dp),
                shape = MaterialTheme.shapes.medium,
            ) {
                // The spinner takes the label's place while loading, and the button keeps its
                // fixed 50dp height.
                if (zustand.laedt) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        strokeWidth = 2.dp,
                        color = Color.White,
                    )
                } else {
                    Text(
                        if (zustand.frage == null) "Anmelden" else "Bestätigen",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            }

            // Zurück zum Passwort-Schritt.
            if (zustand.frage != null) {
                // This button is offered only during the code step.
                TextButton(onClick = model::zurueck) {
                    Text("Zurück", color = Color(0xFFA0A8B1))
                }
            }
        }
    }
}

/**
 * Wraps a single-line outlined field with the screen's colours. geheim masks the input with
 * PasswordVisualTransformation. Only onDone is set in the keyboard actions, so other IME actions
 * such as Next keep their default handling, and with a null fertig Done does nothing extra.
 */
@Composable
private fun Feld(
    wert: String,
    aendern: (String) -> Unit,
    name: String,
    optionen: KeyboardOptions,
    geheim: Boolean = false,
    fertig: (() -> Unit)? = null,
) {
    OutlinedTextField(
        value = wert,
        onValueChange = aendern,
        singleLine = true,
        label = { Text(name) },
        keyboardOptions = optionen,
        keyboardActions = KeyboardActions(onDone = { fertig?.invoke() }),
        visualTransformation = if (geheim) PasswordVisualTransformation() else VisualTransformation.None,
        shape = MaterialTheme.shapes.medium,
        modifier = Modifier.fillMaxWidth(),
        colors = OutlinedTextFieldDefaults.colors(
            focusedTextColor = Color.White,
            unfocusedTextColor = Color.White,
            focusedContainerColor = Color(0x14FFFFFF),
            unfocusedContainerColor = Color(0x14FFFFFF),
            cursorColor = Color.White,
            focusedBorderColor = marke,
            unfocusedBorderColor = Color(0x29FFFFFF),
            focusedLabelColor = Color(0xFFA9BAD6),
            unfocusedLabelColor = Color(0xFFA9BAD6),
        ),
    )
}

/**
 * Das Logo der Firma; ein Tipp darauf öffnet die Begrüßung in einem Dialog.
 * Ohne Firmenlogo erscheint das eigene Logo der App.
 */
@Composable
private fun Logo(gruss: Gruss?) {
    // Ob der Begrüßungsdialog offen ist.
    var dialogOffen by remember { mutableStateOf(false) }

    // A missing greeting or a blank logo string gives the bundled image, which has no tap handler
    // and no dialog. The early return comes after the remember call, so the flag exists on both
    // paths.
    if (gruss == null || gruss.logo.isBlank()) {
        Image(
            painter = painterResource(Res.drawable.logo_hell),
            contentDescription = "TimeFlow24",
            modifier = Modifier.fillMaxWidth(0.72f),
        )
        return
    }

    // The logo is drawn on a white tile so that the loaded image sits on a light background
    // instead of the navy screen.
    val kachel = Color.White
    // A tap only sets the flag; whether the dialog appears is decided below.
    Surface(
        onClick = { dialogOffen = true },
        shape = RoundedCornerShape(18.dp),
        color = kachel,
    ) {
        // Coil loads the image from the gruss.logo string. The 0.8 width fraction applies to the
        // space the tile is given inside the column.
        AsyncImage(
            model = gruss.logo,
            contentDescription = "TimeFlow24",
            modifier = Modifier
                .fillMaxWidth(0.8f)
                .padding(horizontal = 18.dp, vertical = 14.dp),
        )
    }

    // The dialog needs both the flag and a non-blank greeting text. Tapping a logo whose greeting
    // is empty sets the flag but shows nothing. Both dismissing and "Schließen" reset the flag.
    if (dialogOffen && gruss.text.isNotBlank()) {
        AlertDialog(
            onDismissRequest = { dialogOffen = false },
            confirmButton = { TextButton({ dialogOffen = false }) { Text("Schließen") } },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(gruss.text, fontSize = 15.sp, lineHeight = 21.sp)
                    // The sender line is optional and is left out when it is blank.
                    if (gruss.absender.isNotBlank()) {
                        Text(gruss.absender, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    }
                }
            },
        )
    }
}

/** Hinweis auf die Registrierung über die Website. */
@Composable
private fun Registrierung(adresse: String) {
    // The handler comes from the composition and opens adresse outside the app.
    val uriHandler = LocalUriHandler.current
    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            "Noch kein Account auf zeitkonto.example?",
            color = Color.White,
            fontSize = 15.sp,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
        )
        // Any exception thrown while opening adresse is caught and discarded, so a failed open
        // leaves the screen as it was and shows no message.
        OutlinedButton(
            onClick = { runCatching { uriHandler.openUri(adresse) } },
            modifier = Modifier
                .fillMaxWidth()
                .height(48.dp),
            shape = MaterialTheme.shapes.medium,
            colors = ButtonDefaults.outlinedButtonColors(
                contentColor = Color.White,
            ),
            border = BorderStroke(1.dp, Color(0x80FFFFFF)),
        ) {
            Text("Kostenlos auf der Website registrieren", fontSize = 14.sp)
        }
        Text(
            "14 Tage kostenlos testen – ohne Abo",
            color = Color(0xFFA9BAD6),
            fontSize = 12.5.sp,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Draws the "oder" separator between the registration hint and the login fields.
 */
@Composable
private fun OderLinie() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // The two dividers both have weight 1f, so they share the width left beside the text
        // equally and keep "oder" centred.
        HorizontalDivider(Modifier.weight(1f), color = Color(0x40FFFFFF))
        Text("oder", color = Color(0xFFA9BAD6), fontSize = 13.sp, modifier = Modifier.padding(horizontal = 12.dp))
        HorizontalDivider(Modifier.weight(1f), color = Color(0x40FFFFFF))
    }
}

package de.norladex.app.ui.foto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.FileProvider
import de.norladex.app.daten.Foto
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Obergrenze einer Bild-Auswahl — kein unbeschränktes Einlesen. */
private const val MAX_AUSWAHL = 10

/** Längste Kante eines Fotos in Pixeln. */
private const val MAX_KANTE = 2000

/** JPEG-Qualität der gespeicherten Bilder. */
private const val QUALITAET = 80

/**
 * Die Android-Umsetzung der Bild-Auswahl — Kamera-Aufnahme und
 * Mehrfach-Galerie. Beide Wege liefern fertige JPEGs, bereits verkleinert
 * und aufgerichtet.
 *
 * @param aufFotos nimmt die fertig aufbereiteten Bilder des Wahldialogs auf.
 */
@Composable
fun rememberFotoWaehler(aufFotos: (List<Foto>) -> Unit): FotoWaehler {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Rückruf stabil, damit die Starter-Launcher ihn sicher aufrufen.
    val aufFotosAktuell = rememberUpdatedState(aufFotos)
    // Adresse der Kamera-Zieldatei — überlebt Drehung und Prozess-Tod.
    var ziel by rememberSaveable { mutableStateOf<String?>(null) }

    val galerie =
        rememberLauncherForActivityResult(
            ActivityResultContracts.PickMultipleVisualMedia(MAX_AUSWAHL),
        ) { uris ->
            verarbeiten(scope, context, aufFotosAktuell, uris)
        }
    val kamera =
        rememberLauncherForActivityResult(
            ActivityResultContracts.TakePicture(),
        ) { erfolg ->
            val datei = ziel?.let { File(it) }
            if (erfolg && datei != null) {
                // The camera file is handed over so it is deleted only after it has been read on
                // the IO thread.
                verarbeiten(scope, context, aufFotosAktuell, listOf(Uri.fromFile(datei)), datei)
            } else {
                // A cancelled or failed capture still leaves the empty target file, so it is
                // removed here.
                datei?.delete()
            }
            // Cleared after every result, so a later callback never reuses an old target path.
            ziel = null
        }

    return remember {
        FotoWaehler(
            kamera = {
                val verzeichnis = File(context.cacheDir, "aufnahmen").apply { mkdirs() }
                val datei = File(verzeichnis, "aufnahme-${System.currentTimeMillis()}.jpg")
                ziel = datei.absolutePath
                val adresse = FileProvider.getUriForFile(context, "${context.packageName}.dateien", datei)
                kamera.launch(adresse)
            },
            galerie = {
                galerie.launch(
                    PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                )
            },
        )
    }
}

/** Bereitet geladene Bilder auf und reicht das Ergebnis nach vorn weiter. */
private fun verarbeiten(
    scope: CoroutineScope,
    context: Context,
    rueckruf: State<(List<Foto>) -> Unit>,
    uris: List<Uri>,
    umZuLoeschendeDatei: File? = null,
) {
    // A cancelled gallery pick delivers an empty list, and no work is started.
    if (uris.isEmpty()) return
    scope.launch {
        val fotos = withContext(Dispatchers.IO) {
            val ergebnis = mutableListOf<Foto>()
            // Unreadable images are skipped, so the numbers in the file names can have gaps.
            uris.forEachIndexed { i, uri -> ladeFoto(context, uri, i)?.let(ergebnis::add) }
            umZuLoeschendeDatei?.delete()
            ergebnis
        }
        // If no image could be read, the callback is never invoked.
        if (fotos.isNotEmpty()) rueckruf.value(fotos)
    }
}

/** Öffnet eine Inhalts-Adresse; jeder Lese-Schritt braucht einen eigenen Stream. */
private fun oeffneFotoStream(context: Context, uri: Uri): InputStream? =
    context.contentResolver.openInputStream(uri)

/**
 * Lädt [uri], verkleinert ihn, richtet ihn nach der Ausrichtungs-Angabe auf
 * und gibt fertige JPEG-Bytes zurück. `null`, wenn das Bild nicht lesbar ist —
 * ein unlesbares Bild bricht die übrigen nicht ab.
 */
internal fun ladeFoto(context: Context, uri: Uri, nummer: Int): Foto? =
    try {
        // 1. nur die Abmessungen lesen, ohne das Bild in den Speicher zu laden.
        val grenzen = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        oeffneFotoStream(context, uri)
            ?.use { BitmapFactory.decodeStream(it, null, grenzen) }

        var faktor = 1
        // Doubles the sample size only while the halved edge still reaches MAX_KANTE, so the
        // decoded image never drops below the limit. Example: 8000 px gives 2, then 4 (8000/4 =
        // 2000), and stops at 8 (1000), so faktor is 4. If the bounds are unknown (-1), faktor
        // stays 1.
        while (max(grenzen.outWidth, grenzen.outHeight) / (faktor * 2) >= MAX_KANTE) {
            faktor *= 2
        }

        // 2. Bild in reduzierter Größe einlesen.
        val original = oeffneFotoStream(context, uri)?.use { stream ->
            BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = faktor })
        } ?: return null

        // 3. Ausrichtung lesen und auf die Lage korrigieren.
        val drehung = oeffneFotoStream(context, uri)?.use { stream ->
            when (ExifInterface(stream).getAttributeInt(
                ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL,
            )) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90f
                ExifInterface.ORIENTATION_ROTATE_180 -> 180f
                ExifInterface.ORIENTATION_ROTATE_270 -> 270f
                else -> 0f
            }
        } ?: 0f

        // 4. auf die Zielgröße herunterskalieren (nie vergrößern) und drehen.
        val skalierung = minOf(1f, MAX_KANTE.toFloat() / max(original.width, original.height))
        val matrix = Matrix().apply {
            postScale(skalierung, skalierung)
            postRotate(drehung)
        }
        val gedreht = Bitmap.createBitmap(original, 0, 0, original.width, original.height, matrix, true)

        val aus = ByteArrayOutputStream()
        gedreht.compress(Bitmap.CompressFormat.JPEG, QUALITAET, aus)
        // createBitmap may return the original itself when nothing changes. Recycling it here and
        // again below would free it twice.
        if (gedreht !== original) gedreht.recycle()
        original.recycle()

        // The number is one-based, so the third image of a selection ends in "-3.jpg".
        Foto(
            "foto-${System.currentTimeMillis()}-${nummer + 1}.jpg",
            aus.toByteArray(),
        )
    } catch (e: Exception) {
        println("TimeFlow24 Foto: ${e::class.simpleName}: ${e.message}")
        null
    }

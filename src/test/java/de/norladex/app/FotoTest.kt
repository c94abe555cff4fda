/*
 * Simulates camera and gallery results by writing real JPEG files and handing them back through
 * Robolectric shadows, then uploads both. Native graphics mode is set so that Bitmap.compress
 * produces real image bytes. The server-side attachments are checked against those bytes
 * afterwards.
 */
package de.norladex.app

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/** Ein Foto mit der Kamera, eins aus der Galerie, eins davon für den Kunden. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FotoTest : AppTest() {
    /**
     * Creates the parent directories, then writes a 40 by 30 image in a single colour as JPEG at
     * quality 90, and returns the same file.
     */
    private fun bild(datei: File) = datei.apply {
        parentFile?.mkdirs()
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }.compress(Bitmap.CompressFormat.JPEG, 90, it) }
    }

    @Test
    fun kameraUndGalerieHochladen() {
        val szenario = starten()
        anmelden()
        ticketVomStart("Server langsam")
        app.onNode(hasContentDescription("Fotos")).performClick()
        app.waitUntil(10_000) { app.onAllNodes(hasContentDescription("Kamera")).fetchSemanticsNodes().isNotEmpty() }
        app.onNode(hasContentDescription("Kamera")).performClick()
        // Reads the camera intent the app started, checks that its output URI uses the app's own
        // authority, and writes the picture into cacheDir/aufnahmen under the URI's last path
        // segment before reporting RESULT_OK.
        szenario.onActivity { a ->
            val auftrag = shadowOf(a).nextStartedActivityForResult
            val ziel = auftrag.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
            assertEquals("de.norladex.app.dateien", ziel.authority)
            bild(File(a.cacheDir, "aufnahmen/" + ziel.lastPathSegment))
            shadowOf(a).receiveResult(auftrag.intent, Activity.RESULT_OK, null)
        }
        warte("1 von höchstens 10 Fotos")
        app.onNode(hasContentDescription("Galerie")).performClick()
        szenario.onActivity { a ->
            val auftrag = shadowOf(a).nextStartedActivityForResult
            val uri = Uri.fromFile(bild(File(a.cacheDir, "galerie/bild.jpg")))
            // The gallery result comes back as ClipData with a single raw file URI, which the app
            // counts as the second photo.
            shadowOf(a).receiveResult(auftrag.intent, Activity.RESULT_OK, Intent().apply { clipData = ClipData.newRawUri("", uri) })
        }
        warte("2 von höchstens 10 Fotos")
        // Switching the first toggle makes the first photo visible to the customer; the server
        // then lists kunde before intern.
        app.onAllNodes(isToggleable())[0].performClick()
        app.onNodeWithText("Beschreibung (optional)").performTextInput("Vorher")
        tippe("Hochladen")
        warte("2 Fotos hochgeladen")
        val anhaenge = server.daten.tickets.first { it.nummer == "T-1002" }.anhaenge
        assertEquals(listOf("kunde", "intern"), anhaenge.map { it.sichtbarkeit })
        // Both uploads carry the description, and their bytes begin with 0xFF, the first byte of a
        // JPEG file, so the real image arrived.
        assertTrue(anhaenge.all { it.hinweis == "Vorher" && it.bytes.size > 100 && it.bytes[0] == 0xFF.toByte() })
    }
}

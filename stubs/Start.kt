// Der Start auf diesem Rechner: Robolectric steht hier für das Android-Gerät. Startet den
// Ersatzserver, dann die App wie Android (TimeFlowApp aus dem Manifest, danach MainActivity),
// gibt die Texte des ersten Bildschirms aus und legt ein Bildschirmfoto unter target/start.png ab.
package de.norladex.app.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.compose.ui.test.onAllNodesWithText
import de.norladex.app.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

fun main() {
    val server = Ersatzserver.aus(File("stubs/daten.json")).starten()
    System.setProperty("timeflow24.server", server.basisUrl)
    System.setProperty("robolectric.usePreinstrumentedJars", "false")
    val ergebnis = JUnitCore.runClasses(Startlauf::class.java)
    ergebnis.failures.forEach { println(it.trace) }
    server.anhalten()
    exitProcess(if (ergebnis.wasSuccessful()) 0 else 1)
}

/** Ein Start der App unter Robolectric: wartet auf die Anmeldung mit Gruß und hält sie fest. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class Startlauf {
    @get:Rule val app = createEmptyComposeRule()

    @Test
    fun starten() {
        geraetEinrichten()
        val start = ActivityScenario.launch(MainActivity::class.java)
        app.waitUntil(20_000) { app.onAllNodesWithText("Anmelden").fetchSemanticsNodes().isNotEmpty() }
        // Das Logo des Grußes kommt vom Server; gewartet wird, bis es antippbar dasteht.
        app.waitUntil(20_000) { app.onAllNodes(androidx.compose.ui.test.hasClickAction() and androidx.compose.ui.test.hasContentDescription("TimeFlow24")).fetchSemanticsNodes().isNotEmpty() }
        Thread.sleep(500)
        app.waitForIdle()
        val texte = app.onAllNodes(androidx.compose.ui.test.isRoot(), useUnmergedTree = true).fetchSemanticsNodes()
            .flatMap { wurzel -> alle(wurzel) }
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
        println("Erster Bildschirm:")
        texte.forEach { println("  $it") }
        start.onActivity { bildschirmfoto(it, File("target/start.png")) }
        println("Bildschirmfoto: target/start.png")
    }

    private fun alle(knoten: androidx.compose.ui.semantics.SemanticsNode): List<androidx.compose.ui.semantics.SemanticsNode> =
        listOf(knoten) + knoten.children.flatMap { alle(it) }
}

/** Zeichnet das Fenster der Activity in eine PNG-Datei. */
fun bildschirmfoto(activity: android.app.Activity, datei: File) {
    val ansicht = activity.window.decorView
    val bild = Bitmap.createBitmap(ansicht.width, ansicht.height, Bitmap.Config.ARGB_8888)
    ansicht.draw(Canvas(bild))
    datei.parentFile?.mkdirs()
    datei.outputStream().use { bild.compress(Bitmap.CompressFormat.PNG, 100, it) }
}

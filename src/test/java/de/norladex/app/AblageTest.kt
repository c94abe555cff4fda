package de.norladex.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import de.norladex.app.daten.Vorrat
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.builtins.serializer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

/** Die Ablagen des Geräts: KeystoreSpeicher und der Vorrat darauf. */
class AblageTest : AppTest() {
    private val kontext get() = ApplicationProvider.getApplicationContext<Context>()

    @Test
    fun speicherBleibtUndTrenntNamen() {
        KeystoreSpeicher(kontext).schreibe("schluessel", "geheim-1")
        KeystoreSpeicher(kontext, "anderer").schreibe("schluessel", "geheim-2")
        assertEquals("geheim-1", KeystoreSpeicher(kontext).lies("schluessel"))
        assertEquals("geheim-2", KeystoreSpeicher(kontext, "anderer").lies("schluessel"))
        // Auf der Platte steht nur Verschlüsseltes.
        assertFalse(kontext.getSharedPreferences("timeflow24", Context.MODE_PRIVATE).all.values.any { it.toString().contains("geheim") })
        KeystoreSpeicher(kontext).schreibe("schluessel", null)
        assertNull(KeystoreSpeicher(kontext).lies("schluessel"))
        assertEquals("geheim-2", KeystoreSpeicher(kontext, "anderer").lies("schluessel"))
    }

    @Test
    fun vorratHaeltSeineGrenzenUndRaeumtFuerEinenAnderen() = runBlocking {
        val vorrat = koin<Vorrat>()
        vorrat.oeffnen("Muster|anna", dauerhaft = true)
        repeat(45) { vorrat.merke("ticket/T-$it", String.serializer(), "t$it") }
        assertNull(vorrat.lies("ticket/T-4", String.serializer()))
        assertEquals("t5", vorrat.lies("ticket/T-5", String.serializer())?.wert)
        repeat(130) { vorrat.merke("liste/$it", String.serializer(), "l$it") }
        assertNull(vorrat.lies("liste/9", String.serializer()))
        assertNotNull(vorrat.lies("liste/10", String.serializer()))
        assertNull(vorrat.lies("ticket/T-44", String.serializer()))
        vorrat.oeffnen("Muster|ben", dauerhaft = true)
        assertNull(vorrat.lies("liste/129", String.serializer()))
    }
}

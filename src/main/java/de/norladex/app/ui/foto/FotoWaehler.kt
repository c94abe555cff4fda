package de.norladex.app.ui.foto

/**
 * Startpunkt der Bild-Auswahl.
 *
 * Kamera-Aufnahme (direkt eine neue Aufnahme) und Mehrfach-Auswahl aus der
 * Galerie. Als reine Schnittstelle: der Kamera-/Galerie-Start sitzt in der
 * Plattform-Schicht.
 */
class FotoWaehler(
    /** Nimmt ein Foto direkt mit der Kamera auf. */
    val kamera: () -> Unit,
    /** Wählt ein oder mehrere Bilder aus der Galerie. */
    val galerie: () -> Unit,
)

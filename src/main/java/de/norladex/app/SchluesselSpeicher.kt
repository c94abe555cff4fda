package de.norladex.app

/** Ablage für Schlüssel und Werte der Plattform. */
interface SchluesselSpeicher {
    /**
     * The result may be null, so callers must handle a missing value.
     */
    fun lies(name: String): String?

    /** Null entfernt den Eintrag. */
    fun schreibe(name: String, wert: String?)
}

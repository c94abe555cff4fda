package de.norladex.app.daten

// Ein Wert plus das Alter der Daten in Sekunden.
class Gemerkt<T>(val wert: T, val alterSekunden: Long) {
    // Hinweis auf den Stand der Daten.
    val hinweis: String
        get() = "Ohne Netz – Stand ${alterText(alterSekunden)}"
}

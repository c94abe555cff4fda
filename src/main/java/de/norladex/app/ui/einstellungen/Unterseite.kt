package de.norladex.app.ui.einstellungen

/** Die drei Ansichten der Einstellungen. */
enum class Unterseite(val titel: String) {
    /**
     * titel is separate from the constant name, e.g. Meldungen carries "Benachrichtigungen".
     */
    Meldungen("Benachrichtigungen"),
    Darstellung("Darstellung"),
    Info("Info"),
}

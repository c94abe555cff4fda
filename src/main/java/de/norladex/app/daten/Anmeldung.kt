package de.norladex.app.daten

/** Wer gerade angemeldet ist. */
sealed interface Anmeldung {
    /** Eingeloggt mit diesem Benutzer. */
    data class Angemeldet(
        val benutzer: Benutzer,
    ) : Anmeldung

    /** Nicht eingeloggt. */
    data object Abgemeldet : Anmeldung

    /** Noch unklar, ob jemand angemeldet ist. */
    data object Unbekannt : Anmeldung
}

package de.norladex.app.daten

/** Ein Fehler der API. [code] ist die Fehlerkennung, [status] der
 *  HTTP-Antwortcode. */
class ApiFehler(
    val code: String,
    text: String,
    val status: Int = 0,
    /** Zusatzdaten zu einer Rückfrage (siehe [istRueckfrage]). */
    val rueckfrage: Rueckfrage? = null,
    /** Der Feldname, auf den sich der Fehler bezieht, sonst leer. */
    val feld: String = "",
    /** Zum Fehler mitgelieferte Kunden. */
    val kunden: List<Kunde> = emptyList(),
) : Exception(text) {
    /** Es kam keine Verbindung zustande. */
    val keineVerbindung: Boolean get() = code == KEINE_VERBINDUNG

    /** Der Schlüssel fehlt oder ist ungültig (401). */
    val anmeldungUngueltig: Boolean
        get() = status == 401 &&
            (code == "schluessel_ungueltig" || code == "kein_schluessel")

    /** Der Server verlangt eine Rückfrage zum Vertragswechsel. */
    val istRueckfrage: Boolean get() = code == "rueckfrage_vertragswechsel"

    /**
     * keineVerbindung only turns true when code equals this constant, so an ApiFehler for a failed
     * connection must be built with KEINE_VERBINDUNG as its code; status then stays 0 unless
     * given.
     */
    companion object {
        /** Fehlercode für eine fehlende Verbindung. */
        const val KEINE_VERBINDUNG = "keine_verbindung"
    }
}

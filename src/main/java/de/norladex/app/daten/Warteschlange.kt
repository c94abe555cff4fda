package de.norladex.app.daten

import de.norladex.app.Plattform
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json

/**
 * Die Aufträge und Hinweise eines Besitzers, im Schlüsselspeicher der Plattform gemerkt.
 */
class Warteschlange(plattform: Plattform) {
    private val speicher = plattform.speicher
    /**
     * Must stay above the two flows: their initial values read through speicher and format during
     * construction, and properties initialize in declaration order.
     */
    private val format = Json { ignoreUnknownKeys = true }

    private val _auftraege = MutableStateFlow(gemerkteAuftraege())
    val auftraege: StateFlow<List<Auftrag>> = _auftraege.asStateFlow()

    private val _hinweise = MutableStateFlow(gemerkteHinweise())
    val hinweise: StateFlow<List<String>> = _hinweise.asStateFlow()

    /** Wird aufgerufen, nachdem ein Auftrag angehängt wurde. */
    var beiNeuem: (() -> Unit)? = null

    /** Gibt es einen Auftrag am Timer? */
    val hatTimer: Boolean get() = _auftraege.value.any { it.amTimer }

    /**
     * Beim Anmelden: gehören die gemerkten Aufträge und Hinweise einem anderen Besitzer,
     * werden sie geleert und der neue Besitzer gemerkt.
     */
    fun fuerBenutzer(besitzer: String) {
        // The same owner keeps the stored lists. A missing stored owner counts as different, so
        // the lists are cleared.
        if (speicher.lies(BESITZER) == besitzer) return
        setzen(emptyList())
        hinweiseSetzen(emptyList())
        speicher.schreibe(BESITZER, besitzer)
    }

    fun anhaengen(auftrag: Auftrag) {
        setzen(_auftraege.value + auftrag)
        beiNeuem?.invoke()
    }

    /** Entfernt den Auftrag mit dieser id. */
    fun entfernen(id: String) {
        setzen(_auftraege.value.filterNot { it.id == id })
    }

    /** Entfernt alle Aufträge der Kette, die am Timer stehen, und gibt sie zurück. */
    fun ketteEntfernen(kette: String): List<Auftrag> {
        val weg = _auftraege.value.filter { it.kette == kette && it.amTimer }
        // List minus set drops every element equal to one in weg.
        setzen(_auftraege.value - weg.toSet())
        return weg
    }

    /**
     * Setzt den Timerstart für alle Aufträge der Kette am Timer, die noch keinen haben.
     */
    fun timerStartSetzen(kette: String, timerStart: String) {
        // A start already set is kept, so repeated calls keep the first one.
        setzen(_auftraege.value.map { a ->
            if (a.kette == kette && a.amTimer && a.timerStart == null) a.copy(timerStart = timerStart) else a
        })
    }

    fun aendern(id: String, aenderung: (Auftrag) -> Auftrag) {
        setzen(_auftraege.value.map { if (it.id == id) aenderung(it) else it })
    }

    fun hinweis(text: String) {
        hinweiseSetzen(_hinweise.value + text)
    }
    fun hinweisGelesen(text: String) {
        // Minus on a single element removes only its first occurrence, so a duplicated hint needs
        // one call per copy.
        hinweiseSetzen(_hinweise.value - text)
    }

    private fun setzen(liste: List<Auftrag>) {
        _auftraege.value = liste
        // An empty list writes null instead of "[]"; reading treats a missing value as empty.
        speicher.schreibe(AUFTRAEGE, if (liste.isEmpty()) null else format.encodeToString(LISTE, liste))
    }

    private fun hinweiseSetzen(liste: List<String>) {
        _hinweise.value = liste
        speicher.schreibe(HINWEISE, if (liste.isEmpty()) null else format.encodeToString(TEXTE, liste))
    }

    /**
     * Unreadable stored JSON yields an empty list rather than failing construction.
     */
    private fun gemerkteAuftraege(): List<Auftrag> =
        try { speicher.lies(AUFTRAEGE)?.let { format.decodeFromString(LISTE, it) } ?: emptyList() } catch (e: Exception) { emptyList() }

    private fun gemerkteHinweise(): List<String> =
        try { speicher.lies(HINWEISE)?.let { format.decodeFromString(TEXTE, it) } ?: emptyList() } catch (e: Exception) { emptyList() }

    private companion object {
        const val AUFTRAEGE = "auftraege"
        const val BESITZER = "auftrag_besitzer"
        const val HINWEISE = "auftrag_hinweise"

        val LISTE = ListSerializer(Auftrag.serializer())
        val TEXTE = ListSerializer(String.serializer())
    }
}

package de.norladex.app.daten

import de.norladex.app.Plattform
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/**
 * Der Vorrat: gemerkte Werte als Schubladen. Man notiert, was man da hatte,
 * und holt es beim naechsten Mal wieder hervor.
 *
 * `merke` nimmt jede Sorte Wert an und legt ihn mit einem Zeitstempel ab,
 * `lies` gibt ihn mit dem **Alter der Notiz** in Sekunden zurueck.
 *
 * Ist [dauerhaft] gesetzt, wird in der Ablage der Plattform gespeichert, sonst
 * nur im Speicher. Gehoert die Ablage laut [BESITZER] einem anderen, wird sie
 * beim Oeffnen ausgeraeumt.
 *
 * Dauerhaft liegen hoechstens [MAX_EINTRAEGE] Eintraege, davon hoechstens
 * [MAX_TICKETS] Belege; die aeltesten fallen zuerst heraus.
 */
class Vorrat(plattform: Plattform, private val uhr: Uhr) {

    private val ablage = plattform.vorrat
    private val format = Json {
        // Unknown keys are ignored when reading older or newer notes.
        ignoreUnknownKeys = true
        explicitNulls = false
    }
    private val sperre = Mutex()

    /** Ob in der Ablage der Plattform oder nur im Speicher gemerkt wird. */
    @Volatile private var dauerhaft = false
    @Volatile private var offen = false

    /** Die nicht dauerhaften Notizen, nur im Speicher. */
    @Volatile private var fluechtig: MutableMap<String, String> = HashMap()

    /**
     * Macht die Schublade fuer [besitzer] auf. Was ein anderer fuer sich notiert
     * hatte, wird vorher ausgeraeumt.
     */
    fun oeffnen(besitzer: String, dauerhaft: Boolean) {
        // A differing owner clears everything first. The owner is written only when persistent, so
        // a non-persistent open clears again next time.
        if (ablage.lies(BESITZER) != besitzer) {
            raeumen()
            if (dauerhaft) ablage.schreibe(BESITZER, besitzer)
        }
        this.dauerhaft = dauerhaft
        offen = true
    }

    /** Macht die Schublade zu und raeumt sie aus. */
    fun leeren() {
        offen = false
        raeumen()
    }

    /**
     * Legt [name] in die Schublade, mit dem Zettel, wann es gewesen ist.
     * Notiert werden darf jede Sorte Wert - [art] sagt, zu welcher.
     */
    suspend fun <T : Any> merke(name: String, art: KSerializer<T>, wert: T) {
        if (!offen) return
        withContext(Dispatchers.Default) {
            sperre.withLock {
                // Checked again under the lock, because `leeren` may have closed the drawer while
                // this call waited.
                if (!offen) return@withContext
                val akte = format.encodeToString(
                    JsonObject.serializer(),
                    JsonObject(mapOf(
                        "uhr" to JsonPrimitive(uhr.jetzt().uhr),
                        "wert" to format.encodeToJsonElement(art, wert),
                    )),
                )
                if (!dauerhaft) {
                    fluechtig[name] = akte
                    return@withContext
                }
                try {
                    // The entry is written before the list, so a list write that throws leaves an
                    // unlisted entry behind.
                    ablage.schreibe(PRAEFIX + name, akte)
                    verzeichnisFuehren(name)
                } catch (e: Exception) {
                    // Fehler beim Schreiben werden nur gemeldet.
                    println("TimeFlow24 Vorrat: ${e::class.simpleName}: ${e.message}")
                }
            }
        }
    }

    /**
     * Holt [name] aus der Schublade - mit dem Alter der Notiz in Sekunden, oder
     * null. Was sich nicht lesen laesst, gilt als nicht vorhanden.
     */
    suspend fun <T : Any> lies(name: String, art: KSerializer<T>): Gemerkt<T>? {
        if (!offen) return null
        return withContext(Dispatchers.Default) {
            sperre.withLock {
                try {
                    val akte = (if (dauerhaft) ablage.lies(PRAEFIX + name) else fluechtig[name])
                        ?: return@withLock null
                    val gelegt = format.decodeFromString(JsonObject.serializer(), akte)
                    val wert = format.decodeFromJsonElement(art, gelegt.getValue("wert"))
                    // The age is the clock difference in milliseconds, cut down to whole seconds
                    // and never negative. Stored at 10_000 and read at 12_900 gives 2; a clock set
                    // back gives 0.
                    val alterMillis = uhr.jetzt().uhr - gelegt.getValue("uhr").jsonPrimitive.long
                    Gemerkt(wert, (alterMillis / 1000).coerceAtLeast(0))
                } catch (_: Exception) {
                    null
                }
            }
        }
    }

    // ---- Das Verzeichnis: ohne dies findet man die Akten nicht wieder --------

    private fun verzeichnis(): List<String> = try {
        // A missing or unreadable list counts as empty.
        ablage.lies(NAMEN)?.let { format.decodeFromString(NAMENSLISTE, it) } ?: emptyList()
    } catch (_: Exception) {
        emptyList()
    }

    private fun verzeichnisFuehren(name: String) {
        val namen = verzeichnis().toMutableList()
        // Removing and re-adding moves the name to the end, keeping the list ordered oldest first.
        namen -= name
        namen += name
        // Die aeltesten Belege ueber MAX_TICKETS und die aeltesten Eintraege
        // ueber MAX_EINTRAEGE fallen heraus.
        val belege = namen.filter { it.startsWith(TICKET) }
        (belege.dropLast(MAX_TICKETS) + namen.dropLast(MAX_EINTRAEGE)).distinct().forEach {
            ablage.schreibe(PRAEFIX + it, null)
            namen -= it
        }
        ablage.schreibe(NAMEN, format.encodeToString(NAMENSLISTE, namen))
    }

    private fun raeumen() {
        // A fresh map replaces the old one, so it is never cleared in place.
        fluechtig = HashMap()
        try {
            // Only entries named in the list are deleted.
            verzeichnis().forEach { ablage.schreibe(PRAEFIX + it, null) }
            ablage.schreibe(NAMEN, null)
            ablage.schreibe(BESITZER, null)
        } catch (e: Exception) {
            println("TimeFlow24 Vorrat: ${e::class.simpleName}: ${e.message}")
        }
    }

    companion object {
        /** Praefix der Eintraege in der Ablage. */
        private const val PRAEFIX = "vorrat/"
        /** Das Verzeichnis der Akten - ohne es geht nichts wieder hervor. */
        private const val NAMEN = "vorrat_namen"
        /** Schluessel fuer den Besitzer der Ablage. */
        private const val BESITZER = "vorrat_besitzer"
        /** Hoechstens so viele Akten liegen gleichzeitig in der Ablage. */
        private const val MAX_EINTRAEGE = 120
        /** Und von denen hoechstens so viele Belege. */
        private const val MAX_TICKETS = 40
        /** Praefix der Namen von Belegen. */
        const val TICKET = "ticket/"

        private val NAMENSLISTE = ListSerializer(String.serializer())
    }
}

package de.norladex.app

/** Plattformabhängige Werte und Rückrufe, die der gemeinsame Teil der App braucht. */
class Plattform(
    val basisUrl: String,
    val speicher: SchluesselSpeicher,
    val geraetename: String,
    val geraeteKennung: String = "",
    val versionscode: Int,
    val versionsname: String,
    val pushAnfordern: () -> Unit = {},
    val meldungenErlaubt: () -> Boolean = { true },
    val meldungenEinschalten: () -> Unit = {},
    val meldungenVerwalten: () -> Unit = {},
    val neustartKennung: () -> String? = { null },
    val jahr: Int = 2026,
    val updateInstallieren: (suspend (String, String, (Float) -> Unit) -> Unit)? = null,
    val storeAdresse: String? = null,
    val storeName: String = "Play Store",
    val pushDienst: String = "fcm",
    val versionsPfad: String = "app/android/version.json",
    val vorrat: SchluesselSpeicher = speicher,
    val betriebszeitMillis: () -> Long? = { null },
)

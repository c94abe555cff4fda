package de.norladex.app.ui.anmeldung

import de.norladex.app.daten.Gruss
import de.norladex.app.daten.ZweiFaktorFrage

/** Zustand des Anmeldebildschirms; [frage] ist gesetzt, solange der Code-Schritt offen ist. */
data class AnmeldeZustand(
    val benutzername: String = "",
    val passwort: String = "",
    val merken: Boolean = false,
    val frage: ZweiFaktorFrage? = null,
    val code: String = "",
    val laedt: Boolean = false,
    val meldung: String? = null,
    val gruss: Gruss? = null,
)

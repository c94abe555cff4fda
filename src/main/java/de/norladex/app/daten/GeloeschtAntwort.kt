package de.norladex.app.daten

import kotlinx.serialization.Serializable

// Antwort auf eine Löschanfrage: nur die Zahl der gelöschten Einträge.
@Serializable
data class GeloeschtAntwort(val geloescht: Int = 0)

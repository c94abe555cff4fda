/*
 * Plain holder of six text fields, each defaulting to an empty string.
 */
package de.norladex.app.daten

data class NeuerKunde(
    val firma: String = "",
    val name: String = "",
    val telefon: String = "",
    val email: String = "",
    val adresse: String = "",
    val notizen: String = "",
)

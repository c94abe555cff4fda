/*
 * Holds a name with raw bytes; as a non-data class, equality compares object identity.
 */
package de.norladex.app.daten

class Foto(val name: String, val bytes: ByteArray)

/*
 * Declares a plain exception type that carries only a message text.
 */
package de.norladex.app

class UpdateFehler(message: String) : Exception(message)

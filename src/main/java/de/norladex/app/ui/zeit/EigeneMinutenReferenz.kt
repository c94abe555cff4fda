/*
 * Wraps a ZeitBuchenViewModel's eigeneMinuten as a String callback, forwarding each call.
 */
package de.norladex.app.ui.zeit

internal class EigeneMinutenReferenz(private val receiver: ZeitBuchenViewModel) : (String) -> Unit by receiver::eigeneMinuten

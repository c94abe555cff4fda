package de.norladex.app.ui.zeit

/**
 * Wraps a ZeitBuchenViewModel's timerStarten as a no-argument callback, forwarding each call.
 */
internal class TimerStartenReferenz(private val receiver: ZeitBuchenViewModel) : () -> Unit by receiver::timerStarten

/*
 * Wraps timerStarten on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Timer starten. */
internal class TimerStartenAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.timerStarten()
}

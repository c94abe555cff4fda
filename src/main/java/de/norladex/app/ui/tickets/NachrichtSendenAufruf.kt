/*
 * Wraps nachrichtSenden on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Nachricht senden. */
internal class NachrichtSendenAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.nachrichtSenden()
}

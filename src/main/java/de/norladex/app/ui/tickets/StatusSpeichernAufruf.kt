/*
 * Wraps statusSpeichern on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Status speichern. */
internal class StatusSpeichernAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.statusSpeichern()
}

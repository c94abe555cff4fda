/*
 * Passes each text it receives unchanged to notiz on the held TicketViewModel.
 */
package de.norladex.app.ui.tickets

/** Notiz im Status-Blatt. */
internal class StatusNotizAufruf(
    private val viewModel: TicketViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.notiz(text)
}

/*
 * Passes each Boolean it receives unchanged to aufVertrag on the held TicketViewModel.
 */
package de.norladex.app.ui.tickets

/** Auf-Vertrag-Schalter im Timer-Start-Blatt. */
internal class AufVertragAufruf(
    private val viewModel: TicketViewModel,
) : (Boolean) -> Unit {
    override fun invoke(aufVertrag: Boolean) = viewModel.aufVertrag(aufVertrag)
}

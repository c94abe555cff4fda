/*
 * Wraps anhangLoeschen on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Anhang löschen. */
internal class AnhangLoeschenAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.anhangLoeschen()
}

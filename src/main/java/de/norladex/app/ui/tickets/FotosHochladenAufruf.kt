/*
 * Wraps fotosHochladen on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Fotos hochladen. */
internal class FotosHochladenAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.fotosHochladen()
}

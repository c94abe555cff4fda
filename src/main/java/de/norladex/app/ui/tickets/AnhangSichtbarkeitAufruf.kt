/*
 * Wraps anhangSichtbarkeit on the held TicketViewModel as a parameterless function object.
 */
package de.norladex.app.ui.tickets

/** Sichtbarkeit des Anhangs ändern. */
internal class AnhangSichtbarkeitAufruf(
    private val viewModel: TicketViewModel,
) : () -> Unit {
    override fun invoke() = viewModel.anhangSichtbarkeit()
}

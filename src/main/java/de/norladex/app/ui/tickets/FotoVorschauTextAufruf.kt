/*
 * Passes each text unchanged to viewModel.text, the same call NachrichtTextAufruf makes.
 */
package de.norladex.app.ui.tickets

/** Text im Foto-Vorschau-Blatt. */
internal class FotoVorschauTextAufruf(
    private val viewModel: TicketViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.text(text)
}

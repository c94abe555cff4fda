/*
 * Passes each text unchanged to viewModel.text, the same call FotoVorschauTextAufruf makes.
 */
package de.norladex.app.ui.tickets

/** Text im Nachrichten-Blatt. */
internal class NachrichtTextAufruf(
    private val viewModel: TicketViewModel,
) : (String) -> Unit {
    override fun invoke(text: String) = viewModel.text(text)
}

/*
 * Passes each Boolean unchanged to anKunden, the same call FotoVorschauKundenAufruf makes.
 */
package de.norladex.app.ui.tickets

/** An-Kunden-Schalter im Nachrichten-Blatt. */
internal class NachrichtKundenAufruf(
    private val viewModel: TicketViewModel,
) : (Boolean) -> Unit {
    override fun invoke(fuerKunden: Boolean) = viewModel.anKunden(fuerKunden)
}

/*
 * Passes each Boolean unchanged to anKunden, the same call NachrichtKundenAufruf makes.
 */
package de.norladex.app.ui.tickets

/** An-Kunden-Schalter im Foto-Vorschau-Blatt. */
internal class FotoVorschauKundenAufruf(
    private val viewModel: TicketViewModel,
) : (Boolean) -> Unit {
    override fun invoke(fuerKunden: Boolean) = viewModel.anKunden(fuerKunden)
}

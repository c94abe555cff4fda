package de.norladex.app.ui.tickets

// Schritte beim Anlegen eines neuen Tickets.
enum class NeuSchritt { Kundenwahl, KundeAnlegen, Ticket }

package de.norladex.app.ui.tickets

// Aktions-Blatt der Ticket-Ansicht.
enum class Blatt { Status, Nachricht, FotoQuelle, FotoVorschau, TimerStart, Anhang }

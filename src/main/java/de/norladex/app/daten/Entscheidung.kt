package de.norladex.app.daten

/** Ein Auftrag mit der zugehörigen Rückfrage und einem Text. */
class Entscheidung(
    val auftrag: Auftrag,
    val rueckfrage: Rueckfrage,
    val text: String,
)

package de.norladex.app.daten

import kotlinx.serialization.Serializable

/** Was der Benutzer an einem Ticket darf; die App liest noch keines ihrer Felder. */
@Serializable
class Rechte

package de.norladex.app.daten

import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/** Neue Anfrage-ID. */
@OptIn(ExperimentalUuidApi::class)
fun neueAnfrageId(): String = Uuid.random().toString()

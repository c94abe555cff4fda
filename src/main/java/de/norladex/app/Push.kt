/*
 * Gives Android services access to the Sitzung by fetching it from Koin on every call, so Koin
 * must already be started when these run.
 */
package de.norladex.app

import de.norladex.app.daten.Ereignis
import de.norladex.app.daten.Sitzung
import org.koin.mp.KoinPlatform

/** Zugriffe der Android-Dienste auf die Sitzung aus Koin. */
suspend fun pushTokenMelden(token: String) = KoinPlatform.getKoin().get<Sitzung>().pushTokenMelden(token)

fun kannEreignisseAbrufen(): Boolean = KoinPlatform.getKoin().get<Sitzung>().kannAbrufen

suspend fun neueEreignisse(): List<Ereignis> = KoinPlatform.getKoin().get<Sitzung>().neueEreignisse()

/*
 * Immutable state of the stop sheet; the view model replaces it via copy after each input, request
 * start and request outcome.
 */
package de.norladex.app.ui.zeit

import de.norladex.app.daten.Rueckfrage

data class TimerStoppZustand(
  val beschreibung: String = "",
  val sendet: Boolean = false,
  val fehler: String? = null,
  val rueckfrage: Rueckfrage? = null,
  val rueckfrageText: String = "",
  val verwerfenFragen: Boolean = false,
  /** Gebucht oder verworfen. */
  val fertig: Boolean = false,
)

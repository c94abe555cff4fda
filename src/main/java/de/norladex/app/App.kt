package de.norladex.app

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import de.norladex.app.daten.Anmeldung
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import de.norladex.app.daten.Abgleich
import de.norladex.app.daten.Darstellung
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.Uhr
import de.norladex.app.daten.Vorrat
import de.norladex.app.daten.Warteschlange
import de.norladex.app.ui.Hauptansicht
import de.norladex.app.ui.TimeFlowThema
import de.norladex.app.ui.anmeldung.AnmeldungScreen
import de.norladex.app.ui.farben
import de.norladex.app.ui.anmeldung.AnmeldungViewModel
import de.norladex.app.ui.einstellungen.EinstellungenViewModel
import de.norladex.app.ui.ereignisse.EreignisseViewModel
import de.norladex.app.ui.start.StartViewModel
import de.norladex.app.ui.tickets.TicketNeuViewModel
import de.norladex.app.ui.tickets.TicketViewModel
import de.norladex.app.ui.tickets.TicketsViewModel
import de.norladex.app.ui.zeit.TimerStoppViewModel
import de.norladex.app.ui.zeit.ZeitBuchenViewModel
import de.norladex.app.ui.zeit.ZeitenViewModel
import org.koin.compose.koinInject
import org.koin.core.context.startKoin
import org.koin.core.module.dsl.viewModelOf
import org.koin.dsl.module

/** Verdrahtet alle Abhängigkeiten der App in Koin. */
fun appStarten(plattform: Plattform) {
    // Koin has one global context, so appStarten may run only once per process; a second start
    // fails.
    startKoin {
        modules(module {
            // Plattform + Datenhaltung.
            single<Plattform> { plattform }
            // Each get() is resolved by type when the single is first requested, so every
            // constructor parameter type must be registered here; declaration order does not
            // matter.
            single { Uhr(get()) }
            single { Vorrat(get(), get()) }
            single { Warteschlange(get()) }
            single { Sitzung(get(), get(), get()) }
            single { TimerHalter(get(), get(), get(), get()) }
            single { Meldungen() }
            // Beim Start gebaut: Abgleich und der TimerHalter, den er braucht, melden ihre Haken bei
            // Sitzung und Warteschlange an, bevor die Sitzung geprüft wird.
            single(createdAtStart = true) { Abgleich(get(), get(), get(), get(), get(), get()) }
            single { Darstellung(get()) }

            // ViewModels.
            viewModelOf(::AnmeldungViewModel)
            viewModelOf(::StartViewModel)
            viewModelOf(::ZeitBuchenViewModel)
            viewModelOf(::TimerStoppViewModel)
            viewModelOf(::ZeitenViewModel)
            viewModelOf(::TicketsViewModel)
            viewModelOf(::TicketViewModel)
            viewModelOf(::TicketNeuViewModel)
            viewModelOf(::EreignisseViewModel)
            viewModelOf(::EinstellungenViewModel)
        })
    }
}

/**
 * Gemeinsamer Einstieg. Baut das Thema aus der Farbwahl der App (folgt dem
 * Gerät oder manuell hell/dunkel) und meldet jede Änderung per
 * [systemleisten] an die Plattform.
 */
@Composable
fun App(systemleisten: (Boolean) -> Unit = {}) {
    // Resolves from the global Koin context, so appStarten must have run before App is composed.
    val darstellung = koinInject<Darstellung>()
    val wahl by darstellung.wahl.collectAsStateWithLifecycle()
    // Only the exact strings "hell" and "dunkel" force a theme; any other value follows the
    // device.
    val dunkel = when (wahl) {
        "hell" -> false
        "dunkel" -> true
        else -> isSystemInDarkTheme()
    }
    // Keyed on dunkel, so systemleisten runs once on first composition and again only when the
    // resolved theme flips, not on every recomposition.
    LaunchedEffect(dunkel) { systemleisten(dunkel) }
    TimeFlowThema(dunkel = dunkel) { Schale() }
}

/**
 * Prüft die Sitzung einmal beim Start und zeigt je nach Stand ein Warten, die Anmeldung oder die
 * Hauptansicht.
 */
@Composable
fun Schale() {
    val sitzung = koinInject<Sitzung>()
    val stand by sitzung.stand.collectAsStateWithLifecycle()
    LaunchedEffect(Unit) { sitzung.pruefen() }
    when (val aktuell = stand) {
        Anmeldung.Unbekannt -> Box(Modifier.fillMaxSize().background(farben.grund))
        Anmeldung.Abgemeldet -> {
            // Eigene Ablage: das Anmelde-Modell lebt nur so lange wie der Anmeldebildschirm, nach
            // einem Abmelden beginnt er leer.
            val eigner = remember { object : ViewModelStoreOwner { override val viewModelStore = ViewModelStore() } }
            DisposableEffect(eigner) { onDispose { eigner.viewModelStore.clear() } }
            CompositionLocalProvider(LocalViewModelStoreOwner provides eigner) { AnmeldungScreen() }
        }
        is Anmeldung.Angemeldet -> Hauptansicht(aktuell.benutzer)
    }
}

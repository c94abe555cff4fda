/*
 * Top-level Compose UI for a signed-in user: a navigation host with its own back stack sits above
 * the area screen with its bottom navigation, so Back returns to the previous route. One
 * SnackbarHostState carries data-layer messages to whichever route is showing. The area screen
 * collects the timer, queue and server-question flows, syncs periodically and checks the app
 * version while resumed, then shows either a lock screen or a Scaffold with a queue bar, a timer
 * bar and the tab bar. The booking target lives in state here because the booking route has no
 * argument, so callers set it before navigating.
 */
package de.norladex.app.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import de.norladex.app.Plattform
import de.norladex.app.daten.Abgleich
import de.norladex.app.daten.Appversion
import de.norladex.app.daten.Benutzer
import de.norladex.app.daten.Buchungsziel
import de.norladex.app.daten.LaufenderTimer
import de.norladex.app.daten.Meldungen
import de.norladex.app.daten.Sitzung
import de.norladex.app.daten.TimerHalter
import de.norladex.app.daten.Warteschlange
import de.norladex.app.daten.uhrText
import de.norladex.app.ui.einstellungen.EinstellungenScreen
import de.norladex.app.ui.einstellungen.Updatekarte
import de.norladex.app.ui.ereignisse.EreignisseScreen
import de.norladex.app.ui.start.StartScreen
import de.norladex.app.ui.tickets.TicketNeuScreen
import de.norladex.app.ui.tickets.TicketScreen
import de.norladex.app.ui.tickets.TicketsScreen
import de.norladex.app.ui.zeit.TimerStoppBlatt
import de.norladex.app.ui.zeit.VertragswechselDialog
import de.norladex.app.ui.zeit.ZeitBuchenScreen
import de.norladex.app.ui.zeit.ZeitenScreen
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/** Abstände der wiederkehrenden Prüfungen, solange die App im Vordergrund liegt. */
private const val ABGLEICH_ALLE_MS = 30_000L

/** Wegnamen der Tiefenlinie – gemeinsam benutzt, damit Nutzen und Bauen nicht
 * auseinanderlaufen. */
private const val WEG_BEREICHE = "bereiche"
private const val WEG_TICKET_NEU = "ticket-neu"
private const val WEG_ZEIT_BUCHEN = "zeit-buchen"
/**
 * Prefix only: the ticket route is registered as "ticket/{nummer}", so ticketOeffnen must append
 * the number.
 */
private const val WEG_TICKET = "ticket"
private const val WEG_EREIGNISSE = "ereignisse"

/**
 * Die App selbst: eine eigene Tiefenlinie über der Bereichleiste, damit der Zurück-Knopf dahin
 * führt, wo man war: vom Buchungsformular mit bereits gewähltem Ziel zurück ins Ticket, nicht zum Start.
 */
@Composable
fun Hauptansicht(benutzer: Benutzer) {
    // Remembered so the back stack survives recomposition; every callback below navigates or pops
    // through this one controller.
    val tiefenlinie = rememberNavController()
    // Das gewählte Ziel für die Zeitbuchung – der Weg trägt kein Argument, darum wird es hier gemerkt.
    val ziel = remember { mutableStateOf<Buchungsziel?>(null) }
    // Builds the concrete route, e.g. nummer "4711" gives "ticket/4711", which matches the
    // "ticket/{nummer}" pattern registered below.
    val ticketOeffnen: (String) -> Unit = { nummer ->
        tiefenlinie.navigate("$WEG_TICKET/$nummer")
    }
    // Meldungen aus der Datenschicht erscheinen als Snackbar, auf jedem Weg: die Bereiche zeigen sie
    // über ihrer Leiste, jeder andere Weg am unteren Rand.
    val meldungen = koinInject<Meldungen>()
    // A single state for both snackbar hosts, so a message reaches whichever host is currently
    // composed.
    val flash = remember { SnackbarHostState() }
    // Keyed on Unit so collection starts once and is not restarted by recomposition; it ends when
    // Hauptansicht leaves composition.
    LaunchedEffect(Unit) { meldungen.fluss.collect(SnackbarSammler(flash)) }
    // Read as state so a route change recomposes this function and the host check at the bottom is
    // re-evaluated.
    val aktuellerWeg by tiefenlinie.currentBackStackEntryAsState()
    Box(Modifier.fillMaxSize()) {
        NavHost(navController = tiefenlinie, startDestination = WEG_BEREICHE) {
            composable(WEG_BEREICHE) {
                // The start destination, so it always sits at the bottom of the back stack.
                Bereiche(
                    benutzer = benutzer,
                    flash = flash,
                    zeitBuchen = {
                        // Von außerhalb (Start): freie Buchung, ohne Vorbelegung.
                        ziel.value = null
                        tiefenlinie.navigate(WEG_ZEIT_BUCHEN)
                    },
                    ticketOeffnen = ticketOeffnen,
                    ticketNeu = { tiefenlinie.navigate(WEG_TICKET_NEU) },
                    ereignisse = { tiefenlinie.navigate(WEG_EREIGNISSE) },
                )
            }
            composable(WEG_TICKET_NEU) {
                // Pops the form first, then opens the filed ticket if one came back; Back from
                // that ticket therefore lands on the areas, not on the form. A null result only
                // closes the form.
                TicketNeuScreen(
                    fertig = { abgelegt -> tiefenlinie.popBackStack(); abgelegt?.let(ticketOeffnen) },
                )
            }
            composable(WEG_ZEIT_BUCHEN) {
                // Reads ziel at composition: null means a free booking, otherwise the target
                // handed over from a ticket.
                ZeitBuchenScreen(
                    zurueck = { tiefenlinie.popBackStack() },
                    vorbelegung = ziel.value,
                )
            }
            // The number comes from the entry's saved state; if it is absent, an empty string is
            // passed.
            composable("$WEG_TICKET/{nummer}") { eintrag ->
                TicketScreen(
                    nummer = eintrag.savedStateHandle.get<String>("nummer").orEmpty(),
                    zurueck = { tiefenlinie.popBackStack() },
                    zeitBuchen = { vomZiel ->
                        // Das Ziel des Tickets wird ins Buchungsformular mitgenommen.
                        ziel.value = vomZiel
                        tiefenlinie.navigate(WEG_ZEIT_BUCHEN)
                    },
                )
            }
            composable(WEG_EREIGNISSE) {
                EreignisseScreen(
                    zurueck = { tiefenlinie.popBackStack() },
                    ticketOeffnen = ticketOeffnen,
                )
            }
        }
        // The areas route shows messages through its Scaffold's own host on the same state, so a
        // second host here would draw the same snackbar twice.
        if (aktuellerWeg?.destination?.route != WEG_BEREICHE) {
            SnackbarHost(flash, Modifier.align(Alignment.BottomCenter).safeDrawingPadding())
        }
    }
}

/** Die vier Bereiche samt Bereichleiste. */
@Composable
private fun Bereiche(
    benutzer: Benutzer,
    flash: SnackbarHostState,
    zeitBuchen: () -> Unit,
    ticketOeffnen: (String) -> Unit,
    ticketNeu: () -> Unit,
    ereignisse: () -> Unit,
) {
    // Saveable, so the chosen tab survives recreation and returning from a deeper route.
    var bereich by rememberSaveable { mutableStateOf(Bereich.Start) }
    // Whether the stop sheet is open; also saveable, and reset at the end when no timer runs.
    var timersBlatt by rememberSaveable { mutableStateOf(false) }
    val halter = koinInject<TimerHalter>()
    val sitzung = koinInject<Sitzung>()
    val timer by halter.timer.collectAsStateWithLifecycle()
    val abgleich = koinInject<Abgleich>()
    val warteschlange = koinInject<Warteschlange>()
    // The list's size feeds the queue bar, which appears only while the list is non-empty.
    val auftraege by warteschlange.auftraege.collectAsStateWithLifecycle()
    // Offene Rückfrage des Servers, auf welchen Vertrag gebucht werden soll.
    val rueckfrage by abgleich.entscheidung.collectAsStateWithLifecycle()

    // Solange die App im Vordergrund liegt, wird regelmäßig abgeglichen.
    val vordergrund = LocalLifecycleOwner.current
    // Keyed on the lifecycle owner so a new owner restarts the loop.
    LaunchedEffect(vordergrund) {
        // The block starts on each resume and is cancelled on pause, ending the endless loop.
        // Example: resumed for 75 s gives calls at 0, 30 and 60 s.
        vordergrund.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            while (true) {
                abgleich.anstossen(false)
                delay(ABGLEICH_ALLE_MS)
            }
        }
    }

    // Versionsprüfung, solange die App im Vordergrund liegt; verlangt der Server eine neuere
    // Version, sperrt die Ansicht sofort.
    val plattform = koinInject<Plattform>()
    // Last version answer; null until the first one arrives, which means not locked. Plain
    // remember, so it is lost on recreation.
    val appversion = remember { mutableStateOf<Appversion?>(null) }
    val lebenszyklus = LocalLifecycleOwner.current
    LaunchedEffect(lebenszyklus) {
        // Like the sync loop, this check is started on every resume and cancelled on pause.
        lebenszyklus.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // A failed call keeps the previous result. A lock once shown remains until a later
            // successful answer lifts it.
            appversionPruefung(sitzung, plattform, appversion)
        }
    }
    // Non-null only when the server's minimum exceeds the installed code, e.g. minimum 42 with
    // installed 41 locks, while 42 does not.
    val gesperrt = appversion.value?.takeIf { it.mindestVersionscode > plattform.versionscode }

    // Checked before the Scaffold, so a locked view also hides the tab bar, the server question
    // and the stop sheet.
    if (gesperrt != null) {
        // Veraltete Version: statt der Bereiche nur der Hinweis zum Aktualisieren.
        Column(
            modifier = Modifier.fillMaxSize().background(farben.grund).padding(24.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            Text("Bitte aktualisieren", fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(
                "Diese Version der App wird nicht mehr unterstützt.",
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp),
                color = farben.textLeise,
            )
            // Dieselbe Karte wie in den Einstellungen.
            Updatekarte(gesperrt)
        }
        // Early return skips everything below, but the effects above keep running, so a later
        // answer can lift the lock.
        return
    }

    Scaffold(
        bottomBar = {
            Column {
                // Nur sichtbar, solange etwas auf Netz wartet.
                if (auftraege.isNotEmpty()) {
                    // Tapping calls anstossen with true, unlike the periodic calls, which pass
                    // false.
                    Warteleiste(anzahl = auftraege.size, jetzt = { abgleich.anstossen(true) })
                }
                // Der laufende Timer ist von jedem Bereich aus erreichbar.
                timer?.let { Timerleiste(it, halter) { timersBlatt = true } }
                // Tabs appear in the order of Bereich.entries; clicking only changes the saved tab
                // state.
                NavigationBar(containerColor = farben.flaeche) {
                    Bereich.entries.forEach { bereichPunkt ->
                        NavigationBarItem(
                            selected = bereich == bereichPunkt,
                            onClick = { bereich = bereichPunkt },
                            icon = { Icon(bereichPunkt.symbol, contentDescription = null) },
                            label = { Text(bereichPunkt.titel, fontSize = 11.sp, maxLines = 1) },
                            colors = NavigationBarItemDefaults.colors(
                                selectedIconColor = marke,
                                selectedTextColor = marke,
                                indicatorColor = farben.markeHell,
                                unselectedIconColor = farben.textLeise,
                                unselectedTextColor = farben.textLeise,
                            ),
                        )
                    }
                }
            }
        },
        snackbarHost = { SnackbarHost(flash) },
        containerColor = farben.grund,
    ) { innenabstand ->
        Box(Modifier.fillMaxSize().padding(innenabstand), contentAlignment = Alignment.TopStart) {
            // Only the selected tab's screen is composed, so state a tab screen keeps with plain
            // remember is dropped when another tab is chosen.
            when (bereich) {
                Bereich.Start -> StartScreen(
                    benutzer = benutzer,
                    zeitBuchen = zeitBuchen,
                    ticketOeffnen = ticketOeffnen,
                    ticketNeu = ticketNeu,
                    ereignisse = ereignisse,
                    // Hinweis auf eine neuere Version, auch wenn sie noch nicht Pflicht ist.
                    appversion = appversion.value,
                )
                Bereich.Tickets -> TicketsScreen(
                    oeffnen = ticketOeffnen,
                    neu = ticketNeu,
                )
                Bereich.Zeiten -> ZeitenScreen()
                // Settings receive the same version answer that drives the lock and the start
                // screen's hint.
                Bereich.Einstellungen -> EinstellungenScreen(benutzer, appversion.value)
            }
        }
    }

    // Rückfrage des Servers als Dialog über allem.
    rueckfrage?.let { vorschlag ->
        VertragswechselDialog(
            text = vorschlag.text.ifBlank {
                "Auf welchen Vertrag soll die Zeit auf ${vorschlag.auftrag.titel} gebucht werden?"
            },
            rueckfrage = vorschlag.rueckfrage,
            antwort = abgleich::entscheiden,
            schliessen = abgleich::spaeterEntscheiden,
        )
    }

    // Blatt zum Stoppen des laufenden Timers; ohne Timer schließt es sich.
    val laufend = timer
    // Opening requires both the flag and a running timer; laufend is a local copy so the smart
    // cast to non-null holds.
    if (timersBlatt && laufend != null) {
        TimerStoppBlatt(timer = laufend, schliessen = { timersBlatt = false })
    } else if (timersBlatt) {
        // Clears a stale flag when the timer is gone, so a timer started later does not reopen the
        // sheet by itself.
        timersBlatt = false
    }
}

/**
 * Die Warteleiste: Hinweis auf Vorgänge, die noch auf Netz warten; Antippen sendet sofort.
 */
@Composable
private fun Warteleiste(anzahl: Int, jetzt: () -> Unit) {
    // Outer padding comes before clip and clickable, so the margin is not tappable; the inner
    // padding lies inside the tappable, clipped shape.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp)
            .padding(top = 6.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(farben.orangeHell)
            .clickable(onClick = jetzt)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Singular and plural differ: 1 gives "1 Vorgang wartet auf Netz – wird nachgetragen", 3
        // gives "3 Vorgänge warten …". Zero does not occur because the caller shows the bar only
        // for a non-empty list.
        Text(
            text = (if (anzahl == 1) "1 Vorgang wartet" else "$anzahl Vorgänge warten") +
                " auf Netz – wird nachgetragen",
            modifier = Modifier.weight(1f),
            color = farben.orange,
            fontSize = 12.5.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Only a label: the tap is handled by the whole row.
        Text(
            "Jetzt senden",
            color = farben.orange,
            fontSize = 12.5.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

/**
 * Die Timerleiste: was läuft und wie lang, von jedem Bereich aus sichtbar. Die Sekunden zählt
 * die Ansicht selbst hoch; Antippen und Stoppen öffnen das Blatt darüber.
 */
@Composable
private fun Timerleiste(timer: LaufenderTimer, halter: TimerHalter, stoppen: () -> Unit) {
    // Coroutines launched here are cancelled when the bar leaves composition.
    val scope = rememberCoroutineScope()
    // Keyed on timer so a new timer object starts from its own value at once instead of showing
    // the old count until the first tick.
    val sekunden = remember(timer) { mutableLongStateOf(timer.sekunden()) }
    // Restarts with each new timer; every second it takes timer.sekunden() afresh rather than
    // adding one to the last shown value.
    LaunchedEffect(timer) {
        while (true) {
            sekunden.longValue = timer.sekunden()
            delay(1_000)
        }
    }
    // One flag drives the dot colour, the label prefix and the pause button's colour, description
    // and icon.
    val pausiert = timer.stand.pausiert
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 10.dp, vertical = 6.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(farben.timerleiste)
            .clickable(onClick = stoppen)
            .padding(horizontal = 12.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Status dot: one colour while paused, another while running.
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(if (pausiert) Color(0xFFFBBF24) else Color(0xFF34D399)),
        )
        Spacer(Modifier.width(10.dp))
        Text(
            uhrText(sekunden.longValue),
            color = Color.White,
            fontSize = 17.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.width(10.dp))
        // Example: paused, target "Wartung", not from the server gives "Pausiert · Wartung · ohne
        // Netz"; running with a server timer shows just the target.
        Text(
            (if (pausiert) "Pausiert · " else "") +
                timer.stand.ziel + if (!timer.vomServer) " · ohne Netz" else "",
            modifier = Modifier.weight(1f),
            color = Color(0xFFB8C6DE),
            fontSize = 12.sp,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // Pause direkt anstoßen, ohne das Blatt zu öffnen.
        Rundknopf(
            farbe = if (pausiert) Timerfarbe.Start else Timerfarbe.Pause,
            groesse = 36.dp,
            beschreibung = if (pausiert) "Fortsetzen" else "Pause",
            klick = {
                scope.launch {
                    // Passes the paused state as read at composition together with the holder.
                    timerAktion(pausiert, halter)
                }
            },
        ) {
            // Play icon while paused, pause symbol while running.
            if (pausiert) Icon(Icons.Filled.PlayArrow, null, tint = Color.White) else PauseZeichen()
        }
        Spacer(Modifier.width(8.dp))
        // Calls the same stoppen as the row, so it opens the stop sheet rather than stopping
        // directly.
        Rundknopf(
            farbe = Timerfarbe.Stopp,
            groesse = 36.dp,
            beschreibung = "Stoppen",
            klick = stoppen,
        ) {
            // Weißes Quadrat als Stoppzeichen.
            Box(Modifier.size(12.dp).background(Color.White))
        }
    }
}

/**
 * Ersatzschirm mit Titel und Erklärtext.
 */
@Composable
private fun Platzhalter(
    titel: String,
    text: String,
) {
    // Title and text are centred on both axes across the full available size.
    Column(
        modifier = Modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(titel, fontSize = 20.sp, fontWeight = FontWeight.Bold)
        Text(
            text,
            modifier = Modifier.padding(top = 6.dp),
            color = farben.textLeise,
            textAlign = TextAlign.Center,
        )
    }
}

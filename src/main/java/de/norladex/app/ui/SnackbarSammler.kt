package de.norladex.app.ui

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.flow.FlowCollector

// Zeigt jede gesammelte Meldung als Snackbar an.
class SnackbarSammler(private val leiste: SnackbarHostState) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // showSnackbar suspends until dismissed, so messages show one after another.
        leiste.showSnackbar(value)
    }
}

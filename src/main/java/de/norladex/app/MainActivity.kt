package de.norladex.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts

/** Die einzige Activity: zeigt [App] und passt die Systemleisten an das Thema an. */
class MainActivity : ComponentActivity() {
    private val erlaubnisFrage = registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Erlaubnis.anfragen = { erlaubnisFrage.launch(Manifest.permission.POST_NOTIFICATIONS) }
        }
        setContent {
            App(systemleisten = { dunkel ->
                val stil = if (dunkel) SystemBarStyle.dark(android.graphics.Color.TRANSPARENT)
                else SystemBarStyle.light(android.graphics.Color.TRANSPARENT, android.graphics.Color.TRANSPARENT)
                enableEdgeToEdge(statusBarStyle = stil, navigationBarStyle = stil)
            })
        }
    }

    override fun onDestroy() {
        if (!isChangingConfigurations) Erlaubnis.anfragen = null
        super.onDestroy()
    }
}

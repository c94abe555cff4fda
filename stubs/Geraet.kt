// Was ein Android-Gerät beim Start der App bereitstellt und Robolectric nicht: den Keystore und die
// Content-Provider aus dem Manifest, die Android vor der ersten Activity anlegt. Tests und der Start
// richten beides hiermit ein.
package de.norladex.app.stubs

import com.google.firebase.provider.FirebaseInitProvider
import org.jetbrains.compose.resources.AndroidContextProvider
import org.robolectric.Robolectric

fun geraetEinrichten() {
    ErsatzKeystore.einrichten()
    Robolectric.setupContentProvider(AndroidContextProvider::class.java, "de.norladex.app.resources.AndroidContextProvider")
    Robolectric.setupContentProvider(FirebaseInitProvider::class.java, "de.norladex.app.firebaseinitprovider")
}

/*
 * A key function that ignores its item and always returns null.
 */
package de.norladex.app.ui.einstellungen

object NullItemKey : (Any) -> Any? {
    override fun invoke(item: Any): Any? = null
}

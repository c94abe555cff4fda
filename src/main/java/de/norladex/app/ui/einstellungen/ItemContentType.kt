/*
 * Adapts a per-item content-type function into an index-based one over items.
 */
package de.norladex.app.ui.einstellungen

class ItemContentType(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

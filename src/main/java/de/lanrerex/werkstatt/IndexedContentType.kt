/*
 * Turns an index into the content type of that list item.
 */
package de.lanrerex.werkstatt

class IndexedContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

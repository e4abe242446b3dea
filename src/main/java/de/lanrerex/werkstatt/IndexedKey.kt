/*
 * Turns an index into the key of that list item.
 */
package de.lanrerex.werkstatt

class IndexedKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}

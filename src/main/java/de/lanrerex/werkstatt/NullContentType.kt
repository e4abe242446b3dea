package de.lanrerex.werkstatt

/**
 * Gives every item the same null content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}

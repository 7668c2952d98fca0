/*
 * Maps a list index to its node's content type via the list.
 */
package com.cynevex.comprasusa

internal class PildoraContentTypeLambda(
    private val contentType: (Nodo) -> Any?,
    private val items: List<Nodo>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}

/*
 * Turns a per-node key function into an index-based key lookup.
 */
package com.cynevex.comprasusa

internal class ChipKeyLambda(
    private val key: (Nodo) -> Any,
    private val items: List<Nodo>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}

/*
 * Turns a per-item key function into a key lookup by index over items.
 */
package com.cynevex.comprasusa

internal class KeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}

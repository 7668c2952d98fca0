/*
 * Turns a per-item content-type function into an index lookup; an index outside items throws from
 * the list.
 */
package com.cynevex.comprasusa

internal class ContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}

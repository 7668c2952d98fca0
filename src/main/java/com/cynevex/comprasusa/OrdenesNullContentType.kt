/*
 * Returns null as the content type for any item, just as NullContentType does.
 */
package com.cynevex.comprasusa

internal object OrdenesNullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

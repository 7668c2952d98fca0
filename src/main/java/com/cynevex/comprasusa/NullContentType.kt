/*
 * Gives every item a null content type and ignores the item passed in.
 */
package com.cynevex.comprasusa

internal object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?) = null
}

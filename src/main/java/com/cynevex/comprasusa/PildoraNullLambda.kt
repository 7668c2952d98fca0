/*
 * A node function that ignores its argument and always returns null.
 */
package com.cynevex.comprasusa

internal object PildoraNullLambda : Function1<Nodo, Nothing?> {
    override fun invoke(nodo: Nodo): Nothing? = null
}

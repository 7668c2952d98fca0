/*
 * Returns a node's id; its Any type matches the key lambdas' parameter.
 */
package com.cynevex.comprasusa

internal object NodoIdSelector : Function1<Nodo, Any> {
    override fun invoke(nodo: Nodo): Any = nodo.id
}

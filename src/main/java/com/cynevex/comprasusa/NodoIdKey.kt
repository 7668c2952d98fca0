/*
 * Uses a node's id as its key, whatever type that id has.
 */
package com.cynevex.comprasusa

internal object NodoIdKey : (Nodo) -> Any {
    override fun invoke(nodo: Nodo) = nodo.id
}

package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Pulsar un NODO cualquiera del árbol

internal class NodoAccion(
    private val burbujaState: MutableState<Burbuja>,
    private val tienda: Tienda,
    private val pestanaState: MutableState<Pestana>
) : (Nodo) -> Unit {
    override fun invoke(n: Nodo) {
        // The current bubble is passed through unchanged, so opening a node never alters the
        // filter.
        abrirCategoria(tienda, burbujaState, pestanaState, n.id, burbujaState.value)
    }
}

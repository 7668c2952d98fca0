package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Búsqueda en la tienda

internal class BuscarAccion(
    private val tienda: Tienda,
    private val burbujaState: MutableState<Burbuja>
) : (String) -> Unit {
    override fun invoke(q: String) {
        burbujaState.value = Burbuja.Todo; tienda.buscar(q)
    }
}

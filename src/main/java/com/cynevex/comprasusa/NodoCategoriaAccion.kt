package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Si el nodo es una categoría activa, la burbuja pasa a esa categoría;
// si no, se mantiene la burbuja actual, salvo Ofertas, que taparía la tienda: entonces Todo

internal class NodoCategoriaAccion(
    private val burbujaState: MutableState<Burbuja>,
    private val tienda: Tienda,
    private val pestanaState: MutableState<Pestana>
) : (Nodo) -> Unit {
    override fun invoke(n: Nodo) {
        // Only active categories can become a bubble; any other node keeps the current one,
        // unless it is Ofertas, whose grid would hide the store.
        val cat = Datos.categoriasActivas.firstOrNull { it.id == n.id }
        abrirCategoria(
            tienda, burbujaState, pestanaState, n.id,
            if (cat != null) Burbuja.Cat(cat) else burbujaState.value.takeIf { it != Burbuja.Ofertas } ?: Burbuja.Todo
        )
    }
}

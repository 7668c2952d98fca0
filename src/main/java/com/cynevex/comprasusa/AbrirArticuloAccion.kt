package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Abrir un artículo: vuelve a Inicio con la burbuja Todo

internal class AbrirArticuloAccion(
    private val tienda: Tienda,
    private val pestanaState: MutableState<Pestana>,
    private val burbujaState: MutableState<Burbuja>
) : (Articulo) -> Unit {
    /**
     * Tab and bubble are reset before opening the URL, so the store loads under Inicio with no
     * category filter.
     */
    override fun invoke(a: Articulo) {
        pestanaState.value = Pestana.INICIO; burbujaState.value = Burbuja.Todo; tienda.abrir(a.url)
    }
}

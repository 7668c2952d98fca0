package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Cambio de burbuja (Todo → Ofertas → Cat)

internal class BurbujaAccion(
    private val tienda: Tienda,
    private val burbujaState: MutableState<Burbuja>,
    private val pestanaState: MutableState<Pestana>
) : (Burbuja) -> Unit {
    /**
     * Any other Burbuja subtype is ignored and leaves the state unchanged.
     */
    override fun invoke(b: Burbuja) {
        if (b == Burbuja.Todo) {
            burbujaState.value = b; tienda.portada()
        } else if (b == Burbuja.Ofertas) {
            // Solo cambia el filtro: no navega a ningún catálogo.
            burbujaState.value = b
        } else if (b is Burbuja.Cat) {
            // The category id comes from the bubble itself, which becomes the new bubble.
            abrirCategoria(tienda, burbujaState, pestanaState, b.c.id, b)
        }
    }
}

package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Abrir una categoría en la tienda: la burbuja dada, la pestaña Inicio y su catálogo vendible

internal fun abrirCategoria(
    tienda: Tienda,
    burbujaState: MutableState<Burbuja>,
    pestanaState: MutableState<Pestana>,
    id: Int,
    burbuja: Burbuja,
) {
    // Switches to Inicio because only that tab composes the store view, so the catalogue opened
    // next is visible.
    burbujaState.value = burbuja
    pestanaState.value = Pestana.INICIO
    tienda.abrir(Tienda.urlCatalogo(Datos.catalogoDe(id)))
}

/*
 * Opens a purchase's detail by storing the tapped article in shared nullable state, replacing any
 * earlier one.
 */
package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Detalle de una compra

internal class VerCompraAccion(
    private val verCompraState: MutableState<Articulo?>
) : (Articulo) -> Unit {
    override fun invoke(it: Articulo) {
        verCompraState.value = it
    }
}

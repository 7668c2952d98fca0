/*
 * Draws the fixed offers pill, highlighted while the bubble equals Ofertas; tapping sends Ofertas
 * to the callback.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class OfertasItem(
    private val burbuja: Burbuja,
    private val alBurbuja: (Burbuja) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        val seleccionado = burbuja == Burbuja.Ofertas

        // Keyed only on the callback, since the bubble it sends never changes.
        val alPulsar = remember(alBurbuja) {
            { alBurbuja(Burbuja.Ofertas) }
        }

        Pildora(
            texto = "🔥 Ofertas recomendadas",
            seleccionado = seleccionado,
            alPulsar = alPulsar,
        )
    }
}

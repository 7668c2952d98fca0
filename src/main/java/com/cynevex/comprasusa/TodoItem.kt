package com.cynevex.comprasusa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class TodoItem(
    private val burbuja: Burbuja,
    private val alBurbuja: (Burbuja) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content() {
        val seleccionado = burbuja == Burbuja.Todo

        // Keyed only on the callback, since the bubble it sends is fixed.
        val alPulsar = remember(alBurbuja) {
            { alBurbuja(Burbuja.Todo) }
        }

        Pildora(
            texto = "Todo",
            seleccionado = seleccionado,
            alPulsar = alPulsar,
        )
    }
}

/*
 * Draws the node at an index as a chip that passes that node to the callback when tapped.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class ChipItem(
    private val items: List<Nodo>,
    private val alSubcategoria: (Nodo) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val s = items[index]

        // Remembered per callback and node, so recomposition reuses the click lambda.
        val alPulsar = remember(alSubcategoria, s) {
            { alSubcategoria(s) }
        }

        Chip(
            texto = s.nombre,
            alPulsar = alPulsar,
        )
    }
}

/*
 * Draws the category node at an index as a pill; tapping sends that node wrapped in a Cat bubble.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

internal class PildoraItem(
    private val items: List<Nodo>,
    private val burbuja: Burbuja,
    private val alBurbuja: (Burbuja) -> Unit,
) {

    @Composable
    fun LazyItemScope.Content(index: Int) {
        val c = items[index]

        // Selected when the current bubble is this same category
        val seleccionado =
            (burbuja as? Burbuja.Cat)?.c?.id == c.id

        // Rebuilt when callback or node changes.
        val alPulsar = remember(alBurbuja, c) {
            { alBurbuja(Burbuja.Cat(c)) }
        }

        Pildora(
            texto = c.nombre,
            seleccionado = seleccionado,
            alPulsar = alPulsar,
        )
    }
}

package com.cynevex.comprasusa

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList

// Fila de la lista de categorias: si el nodo tiene hijos se apila para navegar a ellos;
// si no, se abre con alAbrir.
internal class FilaItemContent(
    private val items: List<Nodo>,
    private val alAbrir: (Nodo) -> Unit,
    private val pila: SnapshotStateList<Nodo>
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
        val nodo = items[index]
        // The child count decides both the badge and the click action. Zero shows no badge.
        val cantidadHijos = Datos.hijos(nodo.id).size
        FilaLista(
            titulo = nodo.nombre,
            icono = null,
            etiqueta = if (cantidadHijos > 0) cantidadHijos.toString() else null,
            onClick = remember(cantidadHijos, nodo, alAbrir) {
                {
                    if (cantidadHijos > 0) {
                        // Pushing onto pila navigates into the children. Leaf nodes are opened
                        // instead.
                        pila.add(nodo)
                    } else {
                        alAbrir(nodo)
                    }
                }
            }
        )
    }
}

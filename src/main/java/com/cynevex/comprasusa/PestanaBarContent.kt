/*
 * Draws one navigation bar item per Pestana entry, in declaration order, inside the caller's
 * RowScope. The item whose entry equals the shared tab state is marked selected. Clicks are
 * handled by a PestanaClic that receives the same shared states, so tab switching lives there.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class PestanaBarContent(
    private val pestanaState: MutableState<Pestana>,
    private val tienda: Tienda,
    private val configListaState: MutableState<Boolean>,
    private val burbujaState: MutableState<Burbuja>,
    private val pantallaCuentaState: MutableState<PantallaCuenta?>
) {
    /**
     * Reading pestanaState.value during composition means a tab change recomposes the bar and
     * moves the selection.
     */
    @Composable operator fun invoke(scope: RowScope) {
        Pestana.entries.forEach { p ->
            val sel = p == pestanaState.value
            // The selected flag is computed once per entry and shared by the item, its icon and
            // the colors, and a fresh PestanaClic is built for each entry on every recomposition.
            scope.NavigationBarItem(
                selected = sel,
                onClick = PestanaClic(
                    p,
                    tienda,
                    configListaState,
                    burbujaState,
                    pestanaState,
                    pantallaCuentaState
                ),
                icon = { PestanaIcono(sel, p) },
                label = { PestanaEtiqueta(p) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = Colores.acento,
                    selectedTextColor = Colores.acento,
                    // Indicador de selección con el mismo color que el fondo
                    indicatorColor = Colores.fondo,
                    unselectedIconColor = Colores.textoSuave,
                    unselectedTextColor = Colores.textoSuave
                )
            )
        }
    }
}

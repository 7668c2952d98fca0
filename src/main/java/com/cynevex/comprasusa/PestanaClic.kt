package com.cynevex.comprasusa

import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// Pulsar una pestaña de la barra inferior

internal class PestanaClic(
    private val p: Pestana,
    private val tienda: Tienda,
    private val configListaState: MutableState<Boolean>,
    private val burbujaState: MutableState<Burbuja>,
    private val pestanaState: MutableState<Pestana>,
    private val pantallaCuentaState: MutableState<PantallaCuenta?>
) : () -> Unit {
    /**
     * Selects the tab. Tapping the tab already shown puts it back to its start: Inicio returns to
     * the bubble Todo and the main catalogue (once the store has its first page), Cuenta to its root.
     */
    override fun invoke() {
        // Checked before the tab is set, so it sees whether p was already showing.
        if (pestanaState.value == p) when (p) {
            // Before the portada has loaded, a repeat tap on Inicio only reselects the tab and
            // does not open the main catalogue ahead of it.
            Pestana.INICIO -> if (configListaState.value) BurbujaAccion(tienda, burbujaState, pestanaState)(Burbuja.Todo)
            // null is Cuenta's root screen.
            Pestana.CUENTA -> pantallaCuentaState.value = null
            else -> Unit
        }
        pestanaState.value = p
    }
}

@Composable
internal fun PestanaIcono(sel: Boolean, p: Pestana) {
    // No content description, because the label beside the icon already names the tab.
    Icon(if (sel) p.iconoActivo else p.icono, contentDescription = null)
}

@Composable
internal fun PestanaEtiqueta(p: Pestana) {
    Text(p.titulo)
}

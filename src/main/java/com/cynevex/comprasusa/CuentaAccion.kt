/*
 * Stores the chosen account screen in shared Compose state; null is accepted and stored as is.
 */
package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

// Navegación de la pestaña Cuenta

internal class CuentaAccion(
    private val pantallaCuentaState: MutableState<PantallaCuenta?>
) : (PantallaCuenta?) -> Unit {
    override fun invoke(cuenta: PantallaCuenta?) {
        pantallaCuentaState.value = cuenta
    }
}

/*
 * Requests a retry by incrementing a shared integer state, so every call produces a new value.
 */
package com.cynevex.comprasusa

import androidx.compose.runtime.MutableIntState

// Reintentar la carga

internal class ReintentarAccion(
    private val reintentoState: MutableIntState
) : () -> Unit {
    override fun invoke() {
        reintentoState.intValue++
    }
}

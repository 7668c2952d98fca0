/*
 * Lists the three order states, each with its user-facing label.
 */
package com.cynevex.comprasusa

enum class EstadoOrden(val texto: String) {
    PENDIENTE("Pendiente de confirmación"),
    CONFIRMADA("Confirmada"),
    CANCELADA("Cancelada · saldo devuelto"),
}

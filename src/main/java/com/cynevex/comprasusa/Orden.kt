package com.cynevex.comprasusa

/** Una compra realizada por el usuario. */
data class Orden(
    val id: String,
    val articulo: Articulo,
    val precio: Double,          // precio pagado
    val fecha: Long,
    val estado: EstadoOrden,
)

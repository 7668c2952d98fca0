package com.cynevex.comprasusa

/** Una solicitud de recarga con su monto, fecha y estado. */
data class SolicitudRecarga(val id: String, val monto: Double, val fecha: Long, val estado: String)

/*
 * Enumerates three account screens: FAVORITOS, RECARGAR and DIRECCION.
 */
package com.cynevex.comprasusa

enum class PantallaCuenta { FAVORITOS, RECARGAR, DIRECCION }

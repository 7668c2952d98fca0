/*
 * Onboarding steps in flow order; Raiz picks one from Datos.
 */
package com.cynevex.comprasusa

internal enum class Paso { ENTRAR, PRESENTACION, NOMBRE, DIRECCION, APP }

package com.cynevex.comprasusa

/** Acceso al modo administrador a través de [Api]. */
internal object ApiAdmin {

    /** Resultado de probar una clave: si vale, la clave a guardar; si no, el mensaje a mostrar. */
    data class Resultado(val ok: Boolean, val clave: String?, val mensaje: String?)

    suspend fun probarClave(clave: String): Resultado {
        /**
         * Trimmed first, so the key that is checked is the same one returned for saving.
         */
        val limpia = clave.trim()
        /**
         * Every false result gets this one message, whatever the cause.
         */
        return if (Api.comprobarClave(limpia)) Resultado(true, limpia, null)
        else Resultado(false, null, "Clave no válida o sin conexión")
    }
}

package com.cynevex.comprasusa

/**
 * Dirección y datos de contacto del cliente.
 */
data class Perfil(
    val nombre: String = "",
    val calle: String = "",
    val numero: String = "",
    val entreCalles: String = "",
    val referencia: String = "",
    val telefono: String = ""
) {
    /** Indica si están nombre, calle, número y teléfono. */
    val completo: Boolean get() = nombre.isNotBlank() && calle.isNotBlank() && numero.isNotBlank() && telefono.isNotBlank()

    /** Texto de la dirección completa, con calle, número, entrecalles y ciudad. */
    val direccionCompleta: String get() = buildString {
        // Number is always prefixed with "#", even when blank; "completo" is what signals a
        // missing number.
        append("$calle #$numero")
        if (entreCalles.isNotBlank()) append(", entre $entreCalles")
        // The city is fixed text, so every address ends in the same city regardless of the
        // profile.
        append(". Trinidad, Sancti Spíritus")
    }
}

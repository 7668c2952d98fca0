package com.cynevex.comprasusa

import androidx.compose.ui.graphics.Color

/**
 * Paleta de la app: tema oscuro + un color de acento verde-azulado.
 */
object Colores {
    /**
     * The leading FF is the alpha byte, so every colour here is fully opaque.
     */
    val fondo = Color(0xFF121517)              // Fondo principal, oscuro casi negro
    val superficie = Color(0xFF1B1F22)         // Tarjetas / paneles sobre el fondo
    val superficieAlta = Color(0xFF242A2E)     // Elementos interactivos (botones, chips, campos)
    val borde = Color(0xFF363E43)              // Bordes y separadores sutiles
    val texto = Color(0xFFECF0F0)              // Texto principal
    val textoSuave = Color(0xFFA0AAAC)         // Texto secundario / de apoyo
    /**
     * ACENTO_RGB repeats this colour as decimal RGB: 0x2E=46, 0xC4=196, 0xA6=166. Change both
     * together.
     */
    val acento = Color(0xFF2EC4A6)             // Verde-azulado de acento
    val acentoOscuro = Color(0xFF14695A)       // Variante oscura del acento
    val sobreAcento = Color(0xFF06231D)        // Texto sobre fondo de acento
    val error = Color(0xFFE5677A)              // Errores
    val aviso = Color(0xFFF2B84B)              // Avisos secundarios

    /** Misma tripleta RGB que [acento], como String. */
    const val ACENTO_RGB = "46,196,166"
}

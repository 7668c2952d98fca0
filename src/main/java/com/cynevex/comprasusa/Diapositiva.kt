package com.cynevex.comprasusa

import androidx.compose.ui.graphics.Color

/** Un punto del carrusel de bienvenida. */
data class Diapositiva(
    val emoji: String,
    val titulo: String,
    val texto: String,
    val tono: Color,
)

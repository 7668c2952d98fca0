/*
 * Builds a fixed dark Material 3 color scheme from Colores and applies it to composable content
 * through MaterialTheme.
 */
package com.cynevex.comprasusa

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable

/** Nombre público de la tienda. */
const val NOMBRE_APP = "Compras USA"

/** Esquema oscuro de la app. */
private val esquema: ColorScheme = darkColorScheme(
    primary = Colores.acento,
    onPrimary = Colores.sobreAcento,
    primaryContainer = Colores.acentoOscuro,
    background = Colores.fondo,
    onBackground = Colores.texto,
    surface = Colores.superficie,
    onSurface = Colores.texto,
    surfaceVariant = Colores.superficieAlta,
    onSurfaceVariant = Colores.textoSuave,
    error = Colores.error,
    outline = Colores.borde,
    surfaceContainer = Colores.superficie,
    surfaceContainerHigh = Colores.superficieAlta,
    surfaceContainerLow = Colores.superficie
)

@Composable
fun TemaApp(contenido: @Composable () -> Unit) {
    // Typography and shapes keep Material defaults, and color roles not set in esquema, such as
    // secondary, keep darkColorScheme defaults.
    MaterialTheme(colorScheme = esquema, content = contenido)
}

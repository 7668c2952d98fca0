/*
 * Derives the current onboarding step from Datos state and cross-fades to that step's screen.
 * Conditions are tested in order, so the first unmet one wins, and APP needs all four to hold.
 */
package com.cynevex.comprasusa

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// =================================================================================================
//  FLUJO:  entrar → (presentación la 1.ª vez) → nombre mínimo → dirección (si falta) → app.
//          El segundo paso aparece SOLO la primera vez.
// =================================================================================================

@Composable
internal fun Raiz() {
    // Example: signed in, presentation seen, blank name and incomplete profile gives NOMBRE, not
    // DIRECCION.
    val paso = when {
        !Datos.sesionIniciada.value -> Paso.ENTRAR
        !Datos.presentacionVista.value -> Paso.PRESENTACION
        Datos.perfil.value.nombre.isBlank() -> Paso.NOMBRE
        !Datos.perfil.value.completo -> Paso.DIRECCION     // la dirección es OBLIGATORIA
        else -> Paso.APP
    }
    // The background fills the area behind both screens while they fade.
    Box(Modifier.fillMaxSize().background(Colores.fondo)) {
        // Render p, not paso: during the fade, the outgoing content still receives its own earlier
        // step.
        AnimatedContent(targetState = paso, transitionSpec = { fadeIn() togetherWith fadeOut() }, label = "paso") { p ->
            when (p) {
                Paso.ENTRAR -> PantallaEntrar()
                Paso.PRESENTACION -> PantallaPresentacion()
                Paso.NOMBRE -> PantallaNombre()
                Paso.DIRECCION -> PantallaDireccion()
                Paso.APP -> AppPrincipal()
            }
        }
    }
}

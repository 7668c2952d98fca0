/*
 * Walks MainActivity's entry flow under Robolectric: sign-in, presentation pages, name, delivery
 * address, then the app. Each test seeds the sesion, presentacion and perfil preferences before
 * arrancar to begin at a chosen step. It then checks both the texts on screen and what Datos and
 * the preferences end up holding. The last test resets Datos in memory between two launches to
 * show that restoring comes from the preferences.
 */
package com.cynevex.comprasusa

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * Prueba supplies the Compose rule, the stub backend, prefs, arrancar and pulsar.
 */
class EntradaTest : Prueba() {

    @Test fun arrancaEnEntrarYEntraALaPresentacion() {
        arrancar()
        compose.onNodeWithText("Versión de prueba: entra sin cuenta real.").assertExists()
        pulsar("Entrar con Google")
        compose.onNodeWithText("Siguiente").assertExists()
        // Signing in is recorded by the sesion flag.
        assertTrue(prefs.getBoolean("sesion", false))
    }

    @Test fun presentacionPaginaAPaginaYSaltar() {
        prefs.edit().putBoolean("sesion", true).commit()
        arrancar()
        // Three Siguiente taps reach the last page, where Saltar is gone and Empezar appears.
        repeat(3) { pulsar("Siguiente") }
        compose.onNodeWithText("Saltar").assertDoesNotExist()
        pulsar("Empezar")
        compose.onNodeWithText("¿Cómo te llamas?").assertExists()
        assertTrue(prefs.getBoolean("presentacion", false))

        // Clearing presentacionVista brings the presentation back without relaunching. waitForIdle
        // lets Compose recompose before Saltar is looked up.
        Datos.presentacionVista.value = false
        compose.waitForIdle()
        pulsar("Saltar")
        compose.onNodeWithText("¿Cómo te llamas?").assertExists()
    }

    @Test fun nombreDeAlMenosDosLetrasSinEspacios() {
        prefs.edit().putBoolean("sesion", true).putBoolean("presentacion", true).commit()
        arrancar()
        // "  a  " trims to a single letter, so Continuar stays disabled. "  Ana Pérez " is saved
        // trimmed, with its inner space kept.
        compose.onNodeWithText("Nombre y apellidos").performTextInput("  a  ")
        compose.onNodeWithText("Continuar").assertIsNotEnabled()
        compose.onNodeWithText("Nombre y apellidos").performTextReplacement("  Ana Pérez ")
        pulsar("Continuar")
        assertEquals("Ana Pérez", Datos.perfil.value.nombre)
        compose.onNodeWithText("¿Dónde te entregamos?").assertExists()
    }

    @Test fun direccionConTelefonoDeOchoDigitosYLuegoLaApp() {
        prefs.edit().putBoolean("sesion", true).putBoolean("presentacion", true)
            .putString("perfil", """{"nombre":"Ana"}""").commit()
        arrancar()
        compose.onNodeWithText("Nombre de la calle").performTextInput("Gracia")
        compose.onNodeWithText("Número de casa").performTextInput("12")
        // "5 123-456" holds seven digits, so the hint shows and saving is blocked. Typing "7"
        // appends to it and makes eight digits, which are stored as "51234567" without the space
        // or hyphen.
        compose.onNodeWithText("Teléfono").performTextInput("5 123-456")
        compose.onNodeWithText("Son 8 dígitos").assertExists()
        compose.onNodeWithText("Guardar y empezar").assertIsNotEnabled()
        compose.onNodeWithText("Teléfono").performTextInput("7")
        compose.onNodeWithText("Guardar y empezar").assertIsEnabled()
        pulsar("Guardar y empezar")
        assertEquals("51234567", Datos.perfil.value.telefono)
        // Categorías appears only once the config has been loaded from the backend.
        compose.waitUntil(5000) { Datos.configCargada.value }
        compose.onNodeWithText("Categorías").assertExists()
    }

    @Test fun unSegundoArranqueRestauraYCerrarSesionVuelveAEntrar() {
        arrancarEnApp()
        Datos.alternarFavorito(Articulo("9", "Bolso", "", "", "", "", "", 4.0)); Datos.guardarClaveAdmin("k")
        escenario.close()
        // Datos is an object that survives across launches in the same JVM. Resetting it here
        // makes the second launch rely only on what was saved.
        Datos.perfil.value = Perfil(); Datos.sesionIniciada.value = false; Datos.favoritos.clear(); Datos.claveAdmin.value = null
        arrancar()
        compose.onNodeWithText("Órdenes").assertExists()
        assertEquals("Gracia", Datos.perfil.value.calle)
        assertEquals("k" to "9", Datos.claveAdmin.value to Datos.favoritos.single().id)

        Datos.cerrarSesion()
        compose.waitForIdle()
        compose.onNodeWithText("Entrar con Google").assertExists()
        // Signing out returns to the sign-in screen but keeps the saved config.
        assertTrue(prefs.contains("config"))
    }
}

/*
 * UI tests of the app after sign-in, built on Prueba, which supplies compose, backend, prefs and
 * helpers such as arrancarEnApp, pulsar, pildora, capa and urlCargada. The tests cover a config
 * load that fails and is retried, tab switching in the bottom bar, and tapping the visible tab
 * again. They also cover walking the category tree down to a leaf, the top-up form, favourites and
 * delivery data, and entering and removing the admin key.
 */
package com.cynevex.comprasusa

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** La app tras la entrada: configuración, barra inferior, Categorías, Chat y Cuenta. */
class AppTest : Prueba() {

    @Test fun laConfigFallaSeReintentaYCarga() {
        // Points the app at a closed port first, so the config load fails and the retry button
        // appears.
        System.setProperty("comprasusa.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        // Started without waiting because this first config load is meant to fail.
        arrancarSinEsperar()
        compose.waitUntil(5000) { compose.onAllNodesWithText("Reintentar").fetchSemanticsNodes().isNotEmpty() }
        // The property is switched before the tap, so the retried load reaches the real backend.
        System.setProperty("comprasusa.api", backend.url)
        pulsar("Reintentar")
        compose.waitUntil(5000) { Datos.configCargada.value }
        compose.onNodeWithText("Mujer").assertExists()
        assertEquals(1.5, Datos.multiplicador.value, 0.0)
        assertEquals(listOf(1, 2, 30, 31), Datos.catalogoPrincipal())
    }

    @Test fun laBarraCambiaDePestanaYChatQuedaVacio() {
        arrancarEnApp()
        val portada = urlCargada()
        pildora("Infantil")
        pulsar("Inicio")   // otra vez la pestaña que se ve: vuelve a Todo y a la portada
        assertEquals(portada, urlCargada())
        pulsar("Chat")
        compose.onNodeWithText("Aún no hay mensajes").assertExists()
        pulsar("Órdenes")
        compose.onNodeWithText("Aún no tienes órdenes").assertExists()
        pulsar("Cuenta")
        // Opening a Cuenta sub-screen and then tapping Cuenta again returns to the account root,
        // which shows Tu saldo.
        pulsar("Favoritos")
        pulsar("Cuenta")
        compose.onNodeWithText("Tu saldo").assertExists()
    }

    @Test fun elArbolBajaHastaUnaHojaQueAbreLaTienda() {
        arrancarEnApp()
        pulsar("Categorías")
        // Juguetes is not at the top level, and it is still absent under Infantil, which shows
        // Niñas instead.
        compose.onNodeWithText("Juguetes").assertDoesNotExist()
        pulsar("Infantil")
        compose.onNodeWithText("Juguetes").assertDoesNotExist()
        compose.onNodeWithText("Niñas").assertExists()
        // atras pops the stack back to the root before Mujer is chosen.
        atras()
        pulsar("Mujer")
        pulsar("Ropa")
        pulsar("Vestidos")
        // Reaching a leaf opens the store on that leaf's catalogue URL and switches to Inicio,
        // which is where the search field is.
        assertEquals("${Tienda.BASE}/catalog/100", urlCargada())
        compose.onNodeWithText("Buscar en USA").assertExists()
        pildora("🔥 Ofertas recomendadas")   // desde Ofertas, una hoja abre la tienda y no las ofertas
        pulsar("Categorías")
        pulsar("Mujer")
        pulsar("Bolsos")
        // Bolsos is opened while the Ofertas pill is selected. The offer title being absent shows
        // that the store, not the offers grid, is on screen.
        compose.onNodeWithText("Vestido de lino").assertDoesNotExist()

        pulsar("Categorías")
        pulsar("Todas")
        // Todas loads the same URL that PrincipalTodasUrl builds.
        assertEquals(PrincipalTodasUrl(), urlCargada())
    }

    @Test fun recargaPideAlMensajeroSoloDesdeUnDolar() {
        arrancarEnApp()
        pulsar("Cuenta")
        pulsar("Recargar saldo")
        // The request button stays disabled while the field is empty and for 0.5. With 20 it is
        // enabled, and its label carries the amount as dinero formats it.
        compose.onNodeWithText("Solicitar recogida").assertIsNotEnabled()
        compose.onNodeWithText("Cantidad a recargar (USD)").performTextInput("0.5")
        compose.onNodeWithText("Solicitar recogida").assertIsNotEnabled()
        compose.onNodeWithText("Cantidad a recargar (USD)").performTextReplacement("20")
        pulsar("Solicitar recogida de $20.00")
        compose.onNodeWithText("¡Solicitud enviada!").assertExists()
        pulsar("Cuenta")
        compose.onNodeWithText("Esperando al mensajero").assertExists()
    }

    @Test fun unFavoritoSeAbreEnLaTiendaYLosDatosDeEntregaSeEditan() {
        val articulo = Articulo("9", "Bolso rojo", "", "", "", "", "${Tienda.BASE}/items/9", 4.0)
        arrancarEnApp()
        // capa passes a favorito message with the article's JSON into the store layer, which is
        // how the article reaches the favourites list.
        capa("""{"t":"favorito","articulo":${articulo.aJson()}}""")
        pulsar("Cuenta")
        pulsar("Favoritos")
        pulsar("Bolso rojo")
        assertEquals(articulo.url, urlCargada())

        pulsar("Cuenta")
        pulsar("Cuenta")
        pulsar("Datos de entrega")
        // Gracia is the street value already in the form. After saving, Datos.perfil holds the new
        // value.
        compose.onNodeWithText("Gracia").performTextReplacement("Real")
        pulsar("Guardar")
        assertEquals("Real", Datos.perfil.value.calle)
        compose.onNodeWithText("Cerrar sesión").assertExists()
    }

    @Test fun claveDeAdministradorRechazadaAceptadaYOlvidada() {
        arrancarEnApp()
        pulsar("Cuenta")
        pulsar("Modo administrador")
        compose.onNodeWithText("Clave").performTextInput("mala")
        pulsar("Entrar")
        // The key check runs asynchronously, so the test waits for the error text to appear.
        compose.waitUntil(5000) { compose.onAllNodesWithText("Clave no válida o sin conexión").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText("mala").performTextReplacement("clave-buena")
        pulsar("Entrar")
        compose.waitUntil(5000) { Datos.claveAdmin.value != null }
        // An accepted key is stored in prefs under "admin".
        assertEquals("clave-buena", prefs.getString("admin", null))
        // Tapping the active admin row removes the key, which leaves Datos.claveAdmin null.
        pulsar("Modo administrador: activo")
        assertNull(Datos.claveAdmin.value)
        pulsar("Cerrar sesión")
        compose.onNodeWithText("Entrar con Google").assertExists()
    }
}

/*
 * Drives the Inicio tab's WebView store against the stub Backend. Page events are simulated by
 * capa(), which posts JSON through the Capa bridge, and navigation by calling the shadow
 * WebViewClient directly. Results are read from the last loaded URL, the last evaluated
 * JavaScript, Datos and the screen texts. Work that goes through Api is awaited with esperar,
 * which advances the main looper's clock.
 */
package com.cynevex.comprasusa

import android.os.Looper
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextInput
import java.net.ServerSocket
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** La pestaña Inicio: la tienda con sus píldoras, chips, búsqueda, ofertas, compra y hojas. */
class TiendaTest : Prueba() {
    private val base = Tienda.BASE
    /**
     * With the config's multiplier of 1.5, precioOrigen 10 sells for $15.00.
     */
    private val articulo = """{"id":"77","titulo":"Camisa azul","foto":"f.jpg","url":"$base/items/77","precioOrigen":10}"""

    /**
     * Counts matches instead of asserting, so it returns false when no node has the text.
     */
    private fun hay(texto: String) = compose.onAllNodesWithText(texto).fetchSemanticsNodes().isNotEmpty()

    /** Espera adelantando el reloj del hilo principal (los reintentos de Api esperan con delay). */
    private fun esperar(hasta: () -> Boolean) {
        // Up to 200 rounds of 100 ms of looper time, about 20 s in total. The short real sleep
        // lets background threads progress, and the final assertion fails if the condition is
        // still false.
        repeat(200) {
            if (hasta()) return
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(10)
        }
        assertTrue(hasta())
    }

    @Test fun portadaPildorasYChipsDeSubcategoria() {
        arrancarEnApp()
        // The first load lists principals 1, 2, 30 and 31 from the backend config, encoded as
        // `catalog[]`.
        assertEquals("$base/catalog?catalog%5B%5D=1&catalog%5B%5D=2&catalog%5B%5D=30&catalog%5B%5D=31", urlCargada())
        pildora("Infantil")
        assertEquals("$base/catalog?catalog%5B%5D=30&catalog%5B%5D=31", urlCargada())
        pildora("Mujer")
        assertEquals("$base/catalog/1", urlCargada())

        // The reported children must show Girls as Niñas and boys, which has no name of its own,
        // as Niños via translation. Toys and the parent Kids must not show. The new child 34 must
        // reach the backend's tree.
        capa("""{"t":"categoria","id":3,"hijos":[{"id":30,"nombre":"Girls"},{"id":32,"nombre":"Toys"},
            {"id":3,"nombre":"Kids"},{"id":34,"nombre":"boys"}]}""")
        esperar { hay("Niños") }                     // sin nombre propio: traducido
        assertTrue(hay("Niñas") && !hay("Toys") && !hay("Juguetes") && !hay("Kids"))
        pulsar("Niñas")
        assertEquals("$base/catalog/30", urlCargada())
        esperar { runBlocking { Api.config() }.getJSONArray("arbol").toString().contains("\"id\":34") }   // avisada
    }

    @Test fun textosTraducidosYLaCapaConLaConfigNueva() {
        arrancarEnApp()
        // On load the app evaluates `__capaActualizar` with the config, whose mult starts at 1.5.
        assertTrue(shadowOf(web()).lastEvaluatedJavascript.startsWith("window.__capaActualizar&&window.__capaActualizar({\"mult\":1.5"))
        capa("""{"t":"traducir","textos":["Black shoes"]}""")
        // The glossary translates word by word, so "Black shoes" becomes "Negro zapatos".
        esperar { shadowOf(web()).lastEvaluatedJavascript.contains(""""Black shoes":"Negro zapatos"""") }
    }

    @Test fun atrasYUnaCargaFallidaSeReintenta() {
        arrancarEnApp()
        val w = web()
        shadowOf(w).setCanGoBack(true)
        shadowOf(w).webViewClient.doUpdateVisitedHistory(w, "$base/items/5", false)
        compose.waitForIdle()
        atras()
        assertEquals(1, shadowOf(w).goBackInvocations)
        // A page that starts and then stays silent for 26 s of looper time shows the failure
        // screen. A pagina message after Reintentar clears it.
        shadowOf(w).webViewClient.onPageStarted(w, "$base/items/5", null)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(26))
        pulsar("Reintentar")
        capa("""{"t":"pagina"}""")
        compose.onNodeWithText("No se pudo cargar la tienda.").assertDoesNotExist()
    }

    @Test fun buscaConElTerminoEnInglesOTalCualSiFallaElBackend() {
        arrancarEnApp()
        compose.onNodeWithText("Buscar en USA").performTextInput("vestido rojo")
        compose.onNodeWithText("vestido rojo").performImeAction()
        // "vestido rojo" is translated word by word to "dress red" before searching.
        esperar { urlCargada().contains("search_text=dress%20red") }

        // The socket closes right after its port is read, so nothing listens there and translation
        // fails, leaving the raw term in the URL.
        System.setProperty("comprasusa.api", "http://127.0.0.1:" + ServerSocket(0).use { it.localPort })
        compose.onNodeWithText("vestido rojo").performImeAction()
        esperar { urlCargada().contains("search_text=vestido%20rojo") }
    }

    @Test fun unaOfertaSeAbreEnLaTienda() {
        arrancarEnApp()
        pildora("🔥 Ofertas recomendadas")
        pulsar("Botas de cuero")
        // Tapping an offer loads its item URL and stays on Inicio, where the search field is.
        assertEquals("$base/items/4100002", urlCargada())
        compose.onNodeWithText("Buscar en USA").assertExists()
    }

    @Test fun comprarConSaldoBajaElSaldoYMuestraLaOrden() {
        arrancarEnApp()
        capa("""{"t":"pagina","articulo":$articulo}""")
        pulsar("Comprar")
        // $15.00 is 10 × 1.5, and the balance of 25 drops to 10.
        pulsar("Comprar en USA por $15.00")
        assertEquals(10.0, Datos.saldo.value, 0.0)
        assertEquals(1, Datos.ordenes.size)
        compose.onNodeWithText("Camisa azul").assertExists()
        compose.onNodeWithText("Pendiente de confirmación").assertExists()
    }

    @Test fun sinSaldoSuficienteOfreceRecargar() {
        Datos.saldo.value = 5.0
        arrancarEnApp()
        capa("""{"t":"pagina","articulo":$articulo}""")
        pulsar("Comprar")
        // A balance of 5 against $15.00 leaves $10.00 missing.
        compose.onNodeWithText("Te faltan $10.00 de saldo.").assertExists()
        pulsar("Con protección al comprador")
        pulsar("Mostrarme los productos")
        pulsar("Recargar saldo")
        compose.onNodeWithText("Recogida de efectivo en Trinidad").assertExists()
        assertTrue(Datos.ordenes.isEmpty())
    }

    @Test fun fotosYProteccionDesdeLaCapa() {
        arrancarEnApp()
        capa("""{"t":"fotos","urls":["a.jpg","b.jpg","c.jpg"],"indice":1}""")
        // Index 1 of three photos is shown as 2/3.
        compose.onNodeWithText("2/3").assertExists()
        compose.onNodeWithContentDescription("Cerrar").performClick()
        capa("""{"t":"proteccion"}""")
        compose.onNodeWithText("Protección al comprador").assertExists()
    }

    @Test fun unCatalogoConCategoriasBloqueadasSeCorrige() {
        arrancarEnApp()
        val w = web()
        fun visitar(url: String) { shadowOf(w).webViewClient.doUpdateVisitedHistory(w, url, false) }
        // Blocked 32 is dropped while the search text and 1 are kept. When no usable id is left,
        // as with 320 and abc, it falls back to PrincipalTodasUrl().
        visitar("$base/catalog?search_text=x&catalog[]=32&catalog[]=1")
        assertEquals("$base/catalog?search_text=x&catalog%5B%5D=1", urlCargada())
        visitar("$base/catalog?catalog[]=320&catalog[]=abc")
        assertEquals(PrincipalTodasUrl(), urlCargada())
        // Allowed catalogs, other hosts and item pages load nothing, so the last URL stays the
        // fallback.
        visitar("$base/catalog?catalog[]=2")               // todo permitido: nada que cambiar
        visitar("https://otro.example/catalog?catalog[]=32")
        visitar("$base/items/5")
        assertEquals(PrincipalTodasUrl(), urlCargada())
    }

    @Test fun elAdministradorRecomiendaElArticuloYUnaClaveRechazadaNoCambiaNada() {
        // The saved key is rejected, so the backend answers 401, the offers stay at two and the
        // button still reads Recomendar.
        prefs.edit().putString("admin", "mala").commit()
        arrancarEnApp()
        capa("""{"t":"pagina","articulo":$articulo}""")
        pulsar("Recomendar")
        esperar { Datos.ofertas.size == 2 }
        compose.onNodeWithText("Recomendar").assertExists()

        Datos.guardarClaveAdmin("clave-buena")
        pulsar("Recomendar")
        esperar { hay("Recomendado") }
        assertEquals("77", Datos.ofertas.first().id)
        capa("""{"t":"pagina"}""")
        capa("""{"t":"pagina","articulo":$articulo}""")
        // The backend moves a repeated id to the head instead of adding it, giving 77, 4100001,
        // 4100002.
        pulsar("Recomendar")   // el mismo artículo otra vez: no se repite en las ofertas
        esperar { hay("Recomendado") }
        assertEquals(listOf("77", "4100001", "4100002"), Datos.ofertas.map { it.id })
        pildora("🔥 Ofertas recomendadas")
        compose.onNodeWithText("Camisa azul").assertExists()
    }

    @Test fun laCapaIgnoraLoQueNoEsJsonYUnArticuloSinPrecio() {
        arrancarEnApp()
        capa("no es json")
        capa("""{"t":"pagina","articulo":{"id":"5","titulo":"Sin precio","bloqueado":true}}""")
        compose.onNodeWithText("Comprar").assertDoesNotExist()
        // Dropping the closing brace puts bloqueado inside articulo, so the article is priced but
        // blocked.
        capa("""{"t":"pagina","articulo":${articulo.dropLast(1)},"bloqueado":true}}""")
        compose.onNodeWithText("Este artículo no está disponible en Trinidad.").assertExists()
        compose.onNodeWithText("Comprar").assertDoesNotExist()
    }
}

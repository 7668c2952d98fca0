/*
 * Checks the catalog rules in Datos and Tienda's catalog URLs without any screen. Before each
 * test, Datos.cargar loads the saved state. The arbol helper builds a config from "id padre
 * nombre" strings, always with principals 1 and 9, and applies it. The tests then query blocked
 * sets, catalogs, children and ancestors.
 */
package com.cynevex.comprasusa

import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Las reglas del catálogo (Datos) y de las URL de la tienda, sin pantallas. */
@RunWith(RobolectricTestRunner::class)
class ReglasTest {
    /**
     * Each test starts from whatever config was last saved by the app context.
     */
    @Before fun cargar() = Datos.cargar(ApplicationProvider.getApplicationContext())

    /**
     * Each node string is split on spaces into id, padre and nombre, so a name with a space would
     * be cut at the first space.
     */
    private fun arbol(vararg nodos: String, desactivadas: String = "[]") = Datos.aplicarConfig(JSONObject(
        """{"arbol":[${nodos.joinToString { val (id, padre, nombre) = it.split(" "); """{"id":$id,"padre":$padre,"nombre":"$nombre"}""" }}],
            "principales":[{"id":1,"emoji":"👗"},{"id":9}],"desactivadas":$desactivadas}"""))

    /**
     * Disabling 122 also blocks its child 1221. catalogoDe(1) walks depth-first in array order: 12
     * comes before 11, giving 121, then 11. A leaf returns itself, and a blocked node returns
     * nothing. hijos comes back sorted by name: Bolsos before Ropa.
     */
    @Test fun lasApagadasBloqueanSuRamaYElCatalogoLaPoda() {
        // El hijo 1221 aparece antes que su padre 122: la cascada lo alcanza igual.
        arbol("1221 122 F", "1 0 Mujer", "12 1 Ropa", "11 1 Bolsos", "121 12 Vestidos", "122 12 Faldas", desactivadas = "[122]")
        assertEquals(setOf(122, 1221), Datos.bloqueadas())
        assertEquals(listOf(121, 11), Datos.catalogoDe(1))   // en el orden del árbol
        assertEquals(listOf(11), Datos.catalogoDe(11))
        assertEquals(emptyList<Int>(), Datos.catalogoDe(1221))
        assertEquals(listOf("Bolsos", "Ropa"), Datos.hijos(1).map { it.nombre })
        assertEquals(listOf("Vestidos"), Datos.hijos(12).map { it.nombre })
        assertEquals(listOf(1), Datos.categoriasActivas.map { it.id })   // la principal 9 no está en el árbol
        // Disabling root 1 leaves no active principal and an empty principal catalog.
        arbol("1 0 Mujer", "12 1 Ropa", desactivadas = "[1]")
        assertTrue(Datos.categoriasActivas.isEmpty() && Datos.catalogoPrincipal().isEmpty())
    }

    /**
     * 5 and 6 are each other's parent, and 7 is its own. antepasados includes the node itself and
     * still ends, and hijos(7) leaves out 7.
     */
    @Test fun antepasadosEHijosNoSeEnredanEnUnCiclo() {
        arbol("1 0 Mujer", "5 6 A", "6 5 B", "7 7 C", "8 7 D")
        assertEquals(setOf(5, 6), Datos.antepasados(5))
        assertEquals(setOf(7), Datos.antepasados(7))
        assertEquals(listOf(8), Datos.hijos(7).map { it.id })
        assertEquals(listOf(5), Datos.catalogoDe(5))
    }

    /**
     * A missing padre becomes 0, missing lists become empty, and a config of {} brings mult back
     * to 2.0. The in-memory 5.0 is replaced on reload by the saved 2.0. A node without id makes
     * aplicarConfig throw, so mult 4 is never saved.
     */
    @Test fun unaConfigParcialTomaLosValoresPorDefectoYSeRestaura() {
        Datos.aplicarConfig(JSONObject("""{"mult":3,"arbol":[{"id":1,"nombre":"Mujer"}]}"""))
        assertEquals(3.0, Datos.multiplicador.value, 0.0)
        assertEquals(0, Datos.arbol.single().padre)
        assertTrue(Datos.principales.isEmpty() && Datos.ofertas.isEmpty() && Datos.configCargada.value)
        Datos.aplicarConfig(JSONObject("{}"))
        assertEquals(2.0, Datos.multiplicador.value, 0.0)
        Datos.multiplicador.value = 5.0
        Datos.cargar(ApplicationProvider.getApplicationContext())
        assertEquals(2.0, Datos.multiplicador.value, 0.0)
        // Un nodo sin id rompe la config: no se guarda.
        assertFalse(runCatching { Datos.aplicarConfig(JSONObject("""{"mult":4,"arbol":[{"padre":0}]}""")) }.isSuccess)
        Datos.cargar(ApplicationProvider.getApplicationContext())
        assertEquals(2.0, Datos.multiplicador.value, 0.0)
    }

    /**
     * One id uses the path form. Search text is trimmed and encoded with %20, and `catalog[]` is
     * encoded as `catalog%5B%5D`. A blank search is dropped, and an empty list gives the bare
     * catalog URL.
     */
    @Test fun lasUrlDelCatalogo() {
        val base = Tienda.BASE
        assertEquals("$base/catalog/5", Tienda.urlCatalogo(listOf(5)))
        assertEquals("$base/catalog?search_text=red%20shoes&catalog%5B%5D=5", Tienda.urlCatalogo(listOf(5), " red shoes "))
        assertEquals("$base/catalog?catalog%5B%5D=5&catalog%5B%5D=6", Tienda.urlCatalogo(listOf(5, 6), " "))
        assertEquals("$base/catalog", Tienda.urlCatalogo(emptyList()))
    }
}

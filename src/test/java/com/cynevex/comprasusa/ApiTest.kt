/*
 * Tests Api against a local Backend that is started before each test with a known admin key. Setup
 * points the comprasusa.api system property at the backend's URL. Teardown restores the previous
 * value or clears the property, so later tests see it as it was. Expected values are read from the
 * same config.json file the backend serves. The assertions therefore compare Api's view of the
 * config with that file.
 */
package com.cynevex.comprasusa

import java.io.File
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stubs.Backend

/** Api contra el sustituto del backend (stubs/backend), arrancado en local para cada prueba. */
@RunWith(RobolectricTestRunner::class)
class ApiTest {

    private val clave = "clave-de-prueba"
    /**
     * Resolved against the working directory, so the tests must run from a directory that contains
     * stubs/backend.
     */
    private val archivo = JSONObject(File("stubs/backend/config.json").readText())
    private lateinit var backend: Backend
    private var anterior: String? = null

    @Before
    fun iniciar() {
        backend = Backend(clave).iniciar()
        // Saved before the override so that parar can put it back.
        anterior = System.getProperty("comprasusa.api")
        System.setProperty("comprasusa.api", backend.url)
    }

    @After
    fun parar() {
        backend.parar()
        // With no previous value the property is cleared rather than left pointing at a stopped
        // backend.
        anterior?.let { System.setProperty("comprasusa.api", it) } ?: System.clearProperty("comprasusa.api")
    }

    /**
     * Turns the tree JSON into a list of Nodo, so trees can be compared with assertEquals and
     * searched with in.
     */
    private fun nodos(arbol: JSONArray) = (0 until arbol.length()).map { i ->
        arbol.getJSONObject(i).let { Nodo(it.getInt("id"), it.getInt("padre"), it.getString("nombre")) }
    }

    @Test
    fun configDevuelveElCatalogoDelArchivo() = runBlocking<Unit> {
        val c = Api.config()
        assertEquals(nodos(archivo.getJSONArray("arbol")), nodos(c.getJSONArray("arbol")))
        // A delta of 0.0 means the multiplier must match exactly.
        assertEquals(archivo.getDouble("mult"), c.getDouble("mult"), 0.0)
        assertEquals(archivo.getJSONArray("desactivadas").toString(), c.getJSONArray("desactivadas").toString())
        // For offers, only the count is compared.
        assertEquals(archivo.getJSONArray("ofertas").length(), c.getJSONArray("ofertas").length())
    }

    @Test
    fun traducirPorLotesConservaOrdenYTamano() = runBlocking<Unit> {
        // 65 textos: lotes de 30, 30 y 5; el número final delata cualquier desorden.
        val ingles = List(65) { i -> if (i % 2 == 0) "new shirt $i" else "Red vintage dress $i" }
        val espanol = List(65) { i -> if (i % 2 == 0) "nuevo camisa $i" else "Rojo vintage vestido $i" }
        assertEquals(espanol, Api.traducir(ingles))
        assertEquals(ingles, Api.traducir(espanol, alIngles = true))
    }

    @Test
    fun loteFallidoQuedaEnNullTrasLosReintentos() = runBlocking<Unit> {
        // Binding port 0 takes a free port, and closing it at once leaves a port with nothing
        // listening, so every request fails to connect.
        val cerrado = ServerSocket(0).use { it.localPort }
        System.setProperty("comprasusa.api", "http://127.0.0.1:$cerrado")
        // Each text in a failed batch comes back as null, one entry per input, instead of the call
        // throwing.
        assertEquals(listOf<String?>(null, null), Api.traducir(listOf("shirt", "shoes")))
    }

    @Test
    fun subcategoriasDescubiertasEntranEnElArbol() = runBlocking<Unit> {
        // The last node of the file's tree is used so that its padre is a parent that already
        // exists.
        val existente = nodos(archivo.getJSONArray("arbol")).last()
        val hijos = JSONArray()
            .put(JSONObject().put("id", 99001).put("nombre", "Sandals"))
            .put(JSONObject().put("id", existente.id).put("nombre", "Otro nombre"))
        Api.avisarSubcategorias(existente.padre, hijos)
        val arbol = nodos(Api.config().getJSONArray("arbol"))
        assertTrue(Nodo(99001, existente.padre, "Sandals") in arbol)
        assertEquals(listOf(existente), arbol.filter { it.id == existente.id })
    }

    @Test
    fun administracionConClave() = runBlocking<Unit> {
        assertTrue(Api.comprobarClave(clave))
        assertFalse(Api.comprobarClave("otra"))

        val articulo = Articulo("900", "Vestido rojo", "Marca", "M", "Nuevo", "", "${Tienda.BASE}/items/900", 12.5)
        // A wrong key must fail with ErrorApi carrying status 401 and the server's message.
        val error = runCatching { Api.recomendar(articulo, "otra") }.exceptionOrNull() as Api.ErrorApi
        assertEquals(401, error.codigo)
        assertEquals("Clave incorrecta", error.message)

        Api.recomendar(articulo, clave)
        val ofertas = Api.config().getJSONArray("ofertas")
        assertEquals(archivo.getJSONArray("ofertas").length() + 1, ofertas.length())
        // The newly recommended article goes to the front: index 0, with the list one longer than
        // the file's.
        assertEquals(articulo, Articulo.deJson(ofertas.getJSONObject(0)))
    }

    @Test
    fun sinClaveDeAdministradorSeRechazaTodo() = runBlocking<Unit> {
        // This second Backend is started without a key, and it replaces the per-test backend only
        // inside the try block.
        val sinClave = Backend().iniciar()
        try {
            System.setProperty("comprasusa.api", sinClave.url)
            // "null" también: la clave ausente no se compara como texto.
            listOf(clave, "null").forEach { assertFalse(Api.comprobarClave(it)) }
        } finally {
            sinClave.parar()
        }
    }
}

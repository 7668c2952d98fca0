/*
 * Runs capa.js in headless Chromium against the stub store pages, served from an in-process
 * HttpServer on a free loopback port. Each test calls abrir, which sets cfg and prueba and then
 * launches Chromium on one page. The pages request /inyeccion.js, which is the config followed by
 * capa.js, and /prueba.js, the test script. That script performs an action after one second and
 * appends a JSON array to the body: `__mensajes` followed by any extra expressions. Chromium dumps
 * the final DOM to a file, and the assertions search that file as plain text.
 */
package com.cynevex.comprasusa

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** capa.js en Chromium sin pantalla, sobre las páginas de relleno de stubs/tienda, inyectada como lo hace Tienda. */
class CapaTest {
    /**
     * Raw JSON placed in front of capa.js as `window.__capaCfg`. It is volatile because the
     * server's handler thread reads it while the test thread writes it, so abrir must set it
     * before starting Chromium.
     */
    @Volatile private var cfg = ""
    /**
     * The whole body served at /prueba.js, written by abrir for each run.
     */
    @Volatile private var prueba = ""
    /**
     * Port 0 lets the OS pick a free port, and servidor.address.port reads it back for the URLs.
     * The server starts when the test instance is built, so each test instance gets its own
     * server, which parar stops.
     */
    private val servidor = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val ruta = ex.requestURI.path
            // Files are read relative to the working directory on every request. Any /items/ path
            // gets the same article page, and unknown paths give null, which becomes a 404.
            val cuerpo = when {
                ruta.startsWith("/items/") -> File("stubs/tienda/articulo.html").readText()
                ruta == "/catalog/5" -> File("stubs/tienda/catalogo.html").readText()
                // cfg is pasted in unquoted, so it must be a valid JavaScript expression.
                ruta == "/inyeccion.js" -> "window.__capaCfg=$cfg;\n" + File("src/main/assets/capa.js").readText()
                ruta == "/prueba.js" -> prueba
                else -> null
            }?.toByteArray()
            ex.responseHeaders.add("Content-Type", (if (ruta.endsWith(".js")) "text/javascript" else "text/html") + ";charset=utf-8")
            // A length of -1 tells HttpExchange that no body follows, which is what the 404 case
            // needs.
            ex.sendResponseHeaders(if (cuerpo == null) 404 else 200, cuerpo?.size?.toLong() ?: -1)
            cuerpo?.let { ex.responseBody.write(it) }
            ex.close()
        }
        start()
    }

    @After fun parar() = servidor.stop(0)

    /** Abre [ruta], hace [accion] al segundo y devuelve el DOM final, que acaba en el texto
     *  `[mensajes a Capa, ...extra]`. */
    private fun abrir(ruta: String, mult: Int, favs: String, bloq: String, accion: String = "", extra: String = ""): String {
        // favs must already be quoted JSON strings, and bloq bare numbers, because both are
        // spliced into the arrays as they are.
        cfg = """{"mult":$mult,"app":"Mi App","acento":"46,196,166","favs":[$favs],"bloqueadas":[$bloq]}"""
        prueba = "const q=s=>document.querySelector(s);setTimeout(()=>{$accion;" +
            "setTimeout(()=>document.body.append(JSON.stringify([__mensajes,$extra])),500)},1000)"
        val dir = Files.createTempDirectory("capa").toFile()
        val dom = File(dir, "dom.html")
        val p = ProcessBuilder("/usr/bin/chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
            "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
            "--user-data-dir=$dir/perfil", "--virtual-time-budget=5000", "--dump-dom",
            "http://127.0.0.1:${servidor.address.port}$ruta")
            .redirectOutput(dom).redirectError(ProcessBuilder.Redirect.DISCARD).start()
        try {
            // On timeout, waitFor returns false and the assertion fails, and finally still kills
            // Chromium.
            assertTrue("chromium no terminó en 60 s", p.waitFor(60, TimeUnit.SECONDS))
            return dom.readText()
        } finally {
            p.destroyForcibly()
            dir.deleteRecursively()
        }
    }

    private fun contiene(dom: String, vararg partes: String) = partes.forEach { assertTrue("falta $it en:\n$dom", it in dom) }

    /**
     * With mult 3, precioOrigen 12.5 becomes $37.50. The script tag is present twice, yet exactly
     * one pagina message must be sent.
     */
    @Test fun articuloConPrecioPropioAunqueSeInyecteDosVeces() {
        val dom = abrir("/items/123-denim-jacket", 3, "", "", extra = "getComputedStyle(q('.primary')).backgroundColor")
        // Splitting on a substring that occurs twice yields three pieces.
        assertEquals(3, dom.split("<script src=\"/inyeccion.js\">").size)   // inyectada dos veces
        assertEquals(1, dom.split("\"t\":\"pagina\"").size - 1)
        contiene(dom, """{"t":"pagina","articulo":{"id":"123","titulo":"Denim jacket","marca":"Acme","talla":"M","estado":"Usado"""",
            """/items/123-denim-jacket","precioOrigen":12.5,"bloqueado":false}}""", ">$37.50</span>",
            "<title>Denim jacket | Mi App</title>", ">Mi App</a>", "\"rgb(46, 196, 166)\"]")
        assertFalse(">$12.50<" in dom || "$112.50" in dom)
    }

    /**
     * Starts with mult 2, favourite 201 and blocked 7. The action then translates Women, pushes a
     * config with mult 3, records the favourite-marker count in f and clicks the first button. The
     * expected extras 0,1,2 mean the link to category 7 has no client rects, then one marker, then
     * two after the click.
     */
    @Test fun catalogoTraduccionFavoritosYNuevaConfiguracion() {
        val dom = abrir("/catalog/5", 2, "\"201\"", "7",
            """__capaTraducido({Women:'Mujer'});__capaActualizar({mult:3,app:'Mi App',acento:'46,196,166',""" +
                """favs:['201'],bloqueadas:[7]});window.f=document.querySelectorAll('[data-capa-fav]').length;q('button').click()""",
            """q('[href="/catalog/7"]').getClientRects().length,f,document.querySelectorAll('[data-capa-fav]').length""")
        contiene(dom, """{"t":"categoria","id":5,"hijos":[{"id":6,"nombre":"Dresses"}]}""", "<h1>Mujer</h1>",
            """{"t":"favorito","articulo":{"id":"200","titulo":"Red dress",""", """"precioOrigen":8,""",
            ">$24.00</span>", ">$15.00</span>", ",0,1,2]")
        assertEquals(1, dom.split("{\"t\":\"traducir\",\"textos\":[\"Women\"]}").size - 1)
        // $16.00 would be 8 × 2, the old multiplier, so after the update no price may remain at
        // mult 2. Mujer, the translated text, is never sent for translation again.
        assertFalse("$16.00" in dom || "\"t\":\"traducir\",\"textos\":[\"Mujer" in dom)
    }

    @Test fun toquesYArticuloBloqueado() {
        val dom = abrir("/items/123-denim-jacket", 1, "\"123\"", "12",
            "q('[aria-label*=favorites]').click();document.querySelectorAll('img')[1].click();q('button:last-of-type').click()")
        contiene(dom, """"precioOrigen":12.5,"bloqueado":true}},{"t":"favorito","articulo":{"id":"123",""",
            """/fotos/1.jpg","http://127.0.0.1:${servidor.address.port}/fotos/2.jpg"],"indice":1},{"t":"proteccion"}]""")
    }
}

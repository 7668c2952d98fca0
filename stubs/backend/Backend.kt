/*
 * Sustituto del backend de la app, para las pruebas y el arranque en local.
 *
 * Sirve en 127.0.0.1 (puerto libre) las rutas que llama Api: la configuración del catálogo, la
 * traducción por glosario, las subcategorías descubiertas y las dos de administración. El estado
 * vive en memoria y se carga al crearlo de config.json y glosario.tsv en la carpeta dada; los
 * cambios (subcategorías nuevas, ofertas recomendadas) duran lo que dure el servidor.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class Backend(private val claveAdmin: String? = null, carpeta: File = File("stubs/backend")) {

    /** Error que llega al cliente como {"error": mensaje} con su código HTTP. */
    private class ErrorHttp(val codigo: Int, mensaje: String) : Exception(mensaje)

    private val config = JSONObject(File(carpeta, "config.json").readText())
    private val alEspanol = mutableMapOf<String, String>()
    private val alIngles = mutableMapOf<String, String>()

    // Sin executor propio, HttpServer atiende las peticiones una tras otra en su hilo, así que el
    // estado no necesita cerrojos.
    private val servidor = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)

    val url = "http://127.0.0.1:${servidor.address.port}"

    init {
        // Una línea por palabra: inglés<TAB>español. Se ignoran las vacías y las que empiezan por #.
        File(carpeta, "glosario.tsv").readLines().map { it.trim() }
            .filter { it.isNotEmpty() && !it.startsWith("#") }
            .forEach { linea ->
                val partes = linea.split('\t').map { it.trim().lowercase(Locale.ROOT) }
                require(partes.size == 2) { "Línea de glosario inválida: $linea" }
                alEspanol.putIfAbsent(partes[0], partes[1])
                alIngles.putIfAbsent(partes[1], partes[0])
            }
        for (lista in listOf("arbol", "principales", "desactivadas", "ofertas")) {
            if (config.optJSONArray(lista) == null) config.put(lista, JSONArray())
        }
        servidor.createContext("/") { atender(it) }
    }

    fun iniciar(): Backend = apply { servidor.start() }

    fun parar() = servidor.stop(0)

    private fun atender(ex: HttpExchange) {
        val (codigo, respuesta) = try {
            200 to enrutar(ex)
        } catch (e: ErrorHttp) {
            e.codigo to error(e.message)
        } catch (e: JSONException) {
            400 to error("JSON inválido: ${e.message}")
        } catch (e: Exception) {
            500 to error("Error interno: $e")
        }
        val bytes = respuesta.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(codigo, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun error(mensaje: String?) = JSONObject().put("error", mensaje ?: "Error")

    private fun enrutar(ex: HttpExchange): JSONObject = when ("${ex.requestMethod} ${ex.requestURI.path}") {
        "GET /config" -> config
        "POST /traducir" -> traducir(cuerpo(ex))
        "POST /categorias/descubiertas" -> descubiertas(cuerpo(ex))
        "POST /admin/login" -> { autorizar(ex); JSONObject() }
        "POST /admin/ofertas" -> { autorizar(ex); recomendar(cuerpo(ex)) }
        else -> throw ErrorHttp(404, "No existe: ${ex.requestMethod} ${ex.requestURI.path}")
    }

    private fun cuerpo(ex: HttpExchange) =
        JSONObject(ex.requestBody.bufferedReader(Charsets.UTF_8).use { it.readText() })

    /** Sin clave de administrador configurada se rechaza cualquier clave. */
    private fun autorizar(ex: HttpExchange) {
        val cabecera = ex.requestHeaders.getFirst("Authorization")
        if (claveAdmin == null || cabecera != "Bearer $claveAdmin") throw ErrorHttp(401, "Clave incorrecta")
    }

    // --- Traducción ------------------------------------------------------------------------

    /** Palabras con guiones o apóstrofos internos ("t-shirt") cuentan como una sola. */
    private val palabra = Regex("\\p{L}+(?:['-]\\p{L}+)*")

    /** Palabra a palabra; `a: "en"` traduce al inglés, sin `a` (o "es") al español. */
    private fun traducir(p: JSONObject): JSONObject {
        val glosario = when (p.optString("a", "es")) {
            "es" -> alEspanol
            "en" -> alIngles
            else -> throw ErrorHttp(400, "Idioma no admitido: ${p.optString("a")}")
        }
        val textos = p.getJSONArray("textos")
        val salida = JSONArray()
        for (i in 0 until textos.length()) {
            if (textos.isNull(i)) salida.put(JSONObject.NULL)
            else salida.put(palabra.replace(textos.getString(i)) { traducirPalabra(it.value, glosario) })
        }
        return JSONObject().put("traducciones", salida)
    }

    /** Busca sin distinguir mayúsculas y copia al resultado las del original: "NEW", "New", "new". */
    private fun traducirPalabra(original: String, glosario: Map<String, String>): String {
        val traducida = glosario[original.lowercase(Locale.ROOT)] ?: return original
        return when {
            original.length > 1 && original == original.uppercase(Locale.ROOT) -> traducida.uppercase(Locale.ROOT)
            original.first().isUpperCase() -> traducida.replaceFirstChar { it.titlecase(Locale.ROOT) }
            else -> traducida
        }
    }

    // --- Catálogo --------------------------------------------------------------------------

    /** Añade al árbol, colgando de `padre`, las hijas cuyo id aún no está. Responde cuántas entraron. */
    private fun descubiertas(p: JSONObject): JSONObject {
        val padre = p.getInt("padre")
        val hijos = p.getJSONArray("hijos")
        // Se valida todo antes de tocar el árbol, para que una petición mala no lo deje a medias.
        val nuevos = (0 until hijos.length()).map { i ->
            hijos.getJSONObject(i).let { it.getInt("id") to it.getString("nombre") }
        }
        val arbol = config.getJSONArray("arbol")
        val ids = (0 until arbol.length()).map { arbol.getJSONObject(it).getInt("id") }.toMutableSet()
        var anadidas = 0
        for ((id, nombre) in nuevos) {
            if (!ids.add(id)) continue
            arbol.put(JSONObject().put("id", id).put("padre", padre).put("nombre", nombre))
            anadidas++
        }
        return JSONObject().put("nuevas", anadidas)
    }

    /** Pone el artículo en cabeza de las ofertas; si ya estaba (mismo id), lo mueve. */
    private fun recomendar(articulo: JSONObject): JSONObject {
        val id = articulo.getString("id")
        val anteriores = config.getJSONArray("ofertas")
        val ofertas = JSONArray().put(articulo)
        for (i in 0 until anteriores.length()) {
            val oferta = anteriores.getJSONObject(i)
            if (oferta.optString("id") != id) ofertas.put(oferta)
        }
        config.put("ofertas", ofertas)
        return JSONObject()
    }
}

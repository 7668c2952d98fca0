package com.cynevex.comprasusa

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

object Api {

    /** URL base del backend; la propiedad del sistema "comprasusa.api" la cambia (pruebas, arranque). */
    val BASE get() = System.getProperty("comprasusa.api", "https://api-backend.example")

    // --- Red -------------------------------------------------------------------------------

    /** Error de la API con su codigo de estado HTTP. */
    class ErrorApi(val codigo: Int, mensaje: String) : Exception(mensaje)

    private suspend fun peticion(
        metodo: String, ruta: String, cuerpo: String? = null, clave: String? = null,
    ): String = withContext(Dispatchers.IO) {
        val conexion = URL(BASE + ruta).openConnection() as HttpURLConnection
        try {
            conexion.requestMethod = metodo
            conexion.connectTimeout = 10000
            conexion.readTimeout = 25000
            conexion.setRequestProperty("Content-Type", "application/json")
            if (clave != null) conexion.setRequestProperty("Authorization", "Bearer $clave")
            if (cuerpo != null) {
                conexion.doOutput = true
                conexion.outputStream.use { it.write(cuerpo.toByteArray(Charsets.UTF_8)) }
            }
            val codigo = conexion.responseCode
            // Non-2xx responses are read from errorStream, which can be null when the body is
            // empty; orEmpty() then leaves an empty text.
            val flujo = if (codigo in 200..299) conexion.inputStream else conexion.errorStream
            val texto = flujo?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            if (codigo !in 200..299) {
                // Any non-JSON error body falls back to "Error <code>". A JSON body without an
                // "error" key gives an empty message, not the fallback.
                val msg = try { JSONObject(texto).optString("error") } catch (_: Throwable) { null }
                throw ErrorApi(codigo, msg ?: "Error $codigo")
            }
            texto
        } finally {
            conexion.disconnect()
        }
    }

    // --- Endpoints publicos (sin clave) ----------------------------------------------------

    /** Descarga la configuracion del backend. */
    suspend fun config(): JSONObject = JSONObject(peticion("GET", "/config"))

    /**
     * Traduccion por lotes de 30 textos, con hasta 3 intentos por lote. Devuelve una lista del
     * mismo tamaño, con null en las posiciones que no se pudieron traducir.
     */
    suspend fun traducir(textos: List<String>, alIngles: Boolean = false): List<String?> {
        // Every position starts as null, so a batch that fails all three attempts leaves nulls and
        // the result size always matches the input.
        val salida = MutableList<String?>(textos.size) { null }
        val tam = 30
        // Batches of 30 cover every index once. For example, 65 texts give batches 0..29, 30..59
        // and 60..64.
        for (inicio in textos.indices step tam) {
            val fin = minOf(inicio + tam, textos.size)
            val lote = textos.subList(inicio, fin)
            var intento = 0
            while (intento < 3) {
                try {
                    val cuerpo = JSONObject().put("textos", JSONArray(lote))
                    if (alIngles) cuerpo.put("a", "en")
                    val resp = JSONObject(peticion("POST", "/traducir", cuerpo.toString()))
                    val arr = resp.getJSONArray("traducciones")
                    for (k in lote.indices) {
                        // The response array must have at least as many entries as the batch; a
                        // shorter array throws and the whole batch is retried.
                        salida[inicio + k] = if (arr.isNull(k)) null else arr.getString(k)
                    }
                    break
                } catch (_: Exception) {
                    // Waits grow linearly: 800 ms, then 1600 ms, then 2400 ms. After the third
                    // failure the batch keeps its nulls and the loop moves on.
                    intento++
                    delay(800L * intento)
                }
            }
        }
        return salida
    }

    /**
     * Registra las subcategorias descubiertas de una categoria padre. Se ignoran errores.
     */
    suspend fun avisarSubcategorias(padre: Int, hijos: JSONArray) {
        // Throwable is caught, so network, HTTP and JSON failures are all silently dropped.
        try {
            val cuerpo = JSONObject().put("padre", padre).put("hijos", hijos).toString()
            peticion("POST", "/categorias/descubiertas", cuerpo)
        } catch (_: Throwable) { }
    }

    // --- Administracion (requieren la clave de administrador) ------------------------------

    /** Prueba la clave contra el backend. true = clave valida, false = rechazada o error. */
    suspend fun comprobarClave(clave: String): Boolean = try {
        // An empty JSON body is sent so the POST has a body; only a 2xx status counts as a valid
        // key.
        peticion("POST", "/admin/login", cuerpo = "{}", clave = clave)
        true
    } catch (_: Throwable) {
        false
    }

    /**
     * Recomienda un articulo. Lanza [ErrorApi] o un error de red si falla.
     */
    suspend fun recomendar(a: Articulo, clave: String) {
        peticion("POST", "/admin/ofertas", a.aJson().toString(), clave)
    }
}

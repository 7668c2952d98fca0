package com.cynevex.comprasusa

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.util.Log
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.viewinterop.AndroidView
import java.net.URLDecoder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Muestra el WebView de [tienda]. Antes de insertarlo lo quita de su padre anterior,
 * para poder reutilizar el mismo WebView.
 */
@Composable
fun VistaTienda(tienda: Tienda, modifier: Modifier = Modifier) {
    // Alpha hides the WebView without removing it, so it stays laid out while not ready. The
    // factory detaches it first because a view can only have one parent.
    AndroidView(
        modifier = modifier,
        factory = {
            tienda.web.parent?.let { (it as? ViewGroup)?.removeView(tienda.web) }
            tienda.web
        },
        update = {
            // solo se hace visible cuando la tienda está lista
            it.alpha = if (tienda.lista.value) 1f else 0f
        }
    )
}

/** El Vinted real, cargado en un WebView, con la capa inyectada encima. */
class Tienda(private val ctx: Context) {

    // ── Estado que observa la interfaz ──
    val articulo = mutableStateOf<Articulo?>(null)   // producto actual
    val articuloBloqueado = mutableStateOf(false)    // el artículo viene marcado como bloqueado
    val cargando = mutableStateOf(true)
    val lista = mutableStateOf(false)                // true = la capa ya ha dado señal de página
    val fallo = mutableStateOf(false)                // la carga no terminó a tiempo
    // Navegación por categorías
    val categoriaActual = mutableStateOf<Int?>(null) // null = ninguna categoría abierta
    val subcategorias = mutableStateListOf<Nodo>()   // hijas que ofrecer como filtro
    val categoriaBloqueada = mutableStateOf(false)   // la categoría abierta está bloqueada
    val puedeVolver = mutableStateOf(false)
    val fotos = mutableStateOf<Pair<List<String>, Int>?>(null)   // galería a pantalla completa
    var alProteccion: () -> Unit = {}

    private val alcance = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each page start bumps this counter, and delayed checks compare against the value they
     * captured, so a timer from an earlier page never marks the current one as failed.
     */
    private var carga = 0   // contador de página: anula los temporizadores viejos
    private val traducidas = HashMap<String, String>()   // textos ya traducidos
    private val capa: String by lazy {
        ctx.assets.open("capa.js").bufferedReader().use { it.readText() }
    }

    private var ultimaCorreccion = ""   // la última URL ya corregida (evita el bucle)
    private var ultimaCorreccionEn = 0L

    /** Configuración de la capa: multiplicador, nombre de la app, color de acento, favoritos
     *  y las categorías bloqueadas. */
    private fun configuracion(): String = JSONObject().apply {
        put("mult", Datos.multiplicador.value)
        put("app", NOMBRE_APP)
        put("acento", Colores.ACENTO_RGB)
        put("favs", JSONArray(Datos.favoritos.map { it.id }))
        put("bloqueadas", JSONArray(Datos.bloqueadas().toList()))
    }.toString()

    private fun guion() = "window.__capaCfg=${configuracion()};\n$capa"

    companion object {
        const val BASE = "https://www.vinted.com"
        val HOSTS = setOf("www.vinted.com", "vinted.com")

        /**
         * A single category with no search uses the path form, such as /catalog/5. Anything else
         * uses query form, such as /catalog?search_text=x&catalog[]=5&catalog[]=7.
         */
        fun urlCatalogo(categorias: List<Int>, busqueda: String? = null): String =
            if (busqueda.isNullOrBlank() && categorias.size == 1) "$BASE/catalog/${categorias[0]}"
            else {
                val uri = Uri.parse("$BASE/catalog").buildUpon()
                if (!busqueda.isNullOrBlank()) uri.appendQueryParameter("search_text", busqueda.trim())
                categorias.forEach { uri.appendQueryParameter("catalog[]", it.toString()) }
                uri.build().toString()
            }

    }

    /** Quita de una URL del catálogo las categorías bloqueadas; si no queda ninguna, pone las del
     *  catálogo principal. Devuelve null si no hay nada que cambiar. */
    private fun corregirCatalogo(url: String): String? {
        val uri = Uri.parse(url)
        // Only the catalogue path on the allowed hosts is rewritten, with or without a trailing
        // slash.
        if (uri.host !in HOSTS || uri.path?.trimEnd('/') != "/catalog") {
            return null
        }
        val param = uri.encodedQuery ?: ""
        val pares = param.split("&").filter { it.isNotEmpty() }.map {
            val i = it.indexOf('=')
            // A pair without '=' becomes a key with an empty value. For example, "a&catalog[]=5"
            // gives ("a","") and ("catalog[]","5").
            URLDecoder.decode(if (i < 0) it else it.substring(0, i), "UTF-8") to
                URLDecoder.decode(if (i < 0) "" else it.substring(i + 1), "UTF-8")
        }
        // Non-numeric catalog[] values are dropped and are not written back into the corrected
        // URL.
        val original = pares.filter { it.first == "catalog[]" }.mapNotNull { it.second.toIntOrNull() }
        val bloqueadas = Datos.bloqueadas()
        val permitidas = original.filter { it !in bloqueadas }
        // A URL with no catalog[] at all also gets a correction here, because an empty original
        // always falls through to the main catalogue's categories.
        if (original.isNotEmpty() && permitidas.size == original.size) {
            return null
        }
        // Non-category parameters are re-appended in their original order, and the allowed or
        // fallback categories go at the end.
        val sinCategoria = uri.buildUpon().clearQuery()
        pares.filter { it.first != "catalog[]" }.forEach { sinCategoria.appendQueryParameter(it.first, it.second) }
        (permitidas.ifEmpty { Datos.catalogoPrincipal() }).forEach {
            sinCategoria.appendQueryParameter("catalog[]", it.toString())
        }
        val nueva = sinCategoria.build().toString()
        val ahora = System.currentTimeMillis()
        // Guardia de bucle: la misma corrección no se repite antes de 5 s.
        if (nueva == ultimaCorreccion && ahora - ultimaCorreccionEn < 5000) {
            return null
        }
        ultimaCorreccion = nueva
        ultimaCorreccionEn = ahora
        Log.i("Tienda", "catálogo corregido: $url -> $nueva")
        return nueva
    }

    val web: WebView = WebView(ctx).apply {
        setBackgroundColor(Colores.fondo.toArgb())
        settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            mediaPlaybackRequiresUserGesture = true
            setSupportZoom(false)
        }

        webViewClient = object : WebViewClient() {
            // Returning true cancels navigation to any other host, so those links do nothing
            // inside the WebView.
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean =
                req.url.host !in HOSTS   // lo de fuera de Vinted no se carga

            override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                carga++
                val id = carga
                cargando.value = true
                lista.value = false
                fallo.value = false
                articulo.value = null
                // Si en 25 s no llega señal de página, la carga se da por fallida.
                view.postDelayed({ if (id == carga && !lista.value) fallo.value = true }, 25000)
            }

            // La capa se inyecta en cuanto hay algo visible y otra vez al terminar la carga.
            override fun onPageCommitVisible(view: WebView, url: String?) {
                // The script is run on commit and again on finish, so the layer script must
                // tolerate being injected twice on the same page.
                view.evaluateJavascript(guion(), null)
            }

            override fun doUpdateVisitedHistory(view: WebView, url: String?, isReload: Boolean) {
                puedeVolver.value = view.canGoBack()
                // Un catálogo con categorías bloqueadas se recarga con la URL corregida.
                url?.let { corregirCatalogo(it) }?.let { view.loadUrl(it) }
            }

            override fun onPageFinished(view: WebView, url: String?) {
                cargando.value = false
                view.evaluateJavascript(guion(), null)
            }
        }

        // El puente SOLO responde a las páginas propias: ningún otro host habla con la tienda.
        addJavascriptInterface(object {
            @JavascriptInterface
            fun postMessage(texto: String) {
                // Llega en el hilo del puente de JavaScript; se atiende en el principal.
                post {
                    // The host is read from the WebView's current URL on the main thread, so a
                    // message sent from a page that has since navigated away from the allowed
                    // hosts is dropped.
                    val host = Uri.parse(url ?: "").host
                    if (host in HOSTS) recibir(texto)
                }
            }
        }, "Capa")
    }

    /** Mensajes de la capa; lo que no es JSON se ignora. */
    internal fun recibir(texto: String) {
        val m = runCatching { JSONObject(texto) }.getOrNull() ?: return
        when (m.optString("t")) {
            "proteccion" -> alProteccion()
            "pagina" -> {
                lista.value = true
                fallo.value = false
                val ej = m.optJSONObject("articulo")
                // An article with a non-positive origin price is treated as no article, though its
                // blocked flag is still read.
                articulo.value = ej?.let(Articulo::deJson)?.takeIf { it.precioOrigen > 0 }
                articuloBloqueado.value = ej?.optBoolean("bloqueado") == true
                if (ej != null) { // Página de artículo: no hay categoría abierta.
                    categoriaActual.value = null
                    subcategorias.clear()
                    categoriaBloqueada.value = false
                }
            }
            "fotos" -> {
                // La galería de fotos a pantalla completa; el índice es la foto desde la que se abre.
                val fotos = m.optJSONArray("urls") ?: return
                // A missing "indice" defaults to 0, which opens the gallery at the first photo.
                this.fotos.value = (0 until fotos.length()).map(fotos::getString) to m.optInt("indice")
            }
            "favorito" -> m.optJSONObject("articulo")?.let { Datos.alternarFavorito(Articulo.deJson(it)) }
            "traducir" -> traducir(m.optJSONArray("textos") ?: return)
            "categoria" -> categoria(m)
        }
    }

    /** Categoría abierta: guarda sus subcategorías visibles, traduce las que no tienen nombre propio
     *  y se las avisa al servidor. */
    private fun categoria(m: JSONObject) {
        // getInt throws if "id" is missing, and recibir does not catch it.
        val padre = m.getInt("id")
        categoriaActual.value = padre
        categoriaBloqueada.value = padre in Datos.bloqueadas()
        val hijas = m.optJSONArray("hijos") ?: JSONArray()
        // Fuera las bloqueadas, los antepasados y las principales.
        val bloqueadas = Datos.bloqueadas()
        val ocultas = Datos.antepasados(padre) + Datos.principales.map { it.id }
        // Hidden children are filtered out before anything else, so they are neither shown,
        // translated nor reported to the server.
        val lista = (0 until hijas.length()).map(hijas::getJSONObject)
            .filter { it.getInt("id") !in bloqueadas && it.getInt("id") !in ocultas }
            .map { sub -> 
                val id = sub.getInt("id")
                // El nombre propio (Datos.nombreDe) tiene preferencia sobre el de Vinted.
                Nodo(id, padre, Datos.nombreDe(id) ?: sub.getString("nombre"))
            }
        subcategorias.clear()
        // Si Vinted no da hijas, se usan las propias.
        subcategorias.addAll(lista.ifEmpty { Datos.hijos(padre) })
        // Las que no tienen nombre propio se traducen.
        val aTraducir = lista.filter { Datos.nombreDe(it.id) == null }
        if (aTraducir.isNotEmpty()) {
            alcance.launch {
                val traducidos = Api.traducir(aTraducir.map { it.nombre })
                aTraducir.forEachIndexed { i, n ->
                    val pos = subcategorias.indexOfFirst { it.id == n.id }
                    // A null translation leaves the original name in place.
                    if (pos >= 0 && traducidos[i] != null) {
                        // Primera letra en mayúscula.
                        val palabra = traducidos[i]!!.let { if (it.isNotEmpty()) it.first().uppercase() + it.substring(1) else it }
                        subcategorias[pos] = n.copy(nombre = palabra)
                    }
                }
            }
        }

        // These are the untranslated names, built before the translation coroutine finishes.
        val json = JSONArray(lista.map { JSONObject().put("id", it.id).put("nombre", it.nombre) })
        if (lista.isNotEmpty()) alcance.launch { Api.avisarSubcategorias(padre, json) }
    }

    /** Traduce los textos de la capa: los ya traducidos se entregan al instante y el resto se pide a la API. */
    private fun traducir(textos: JSONArray) {
        val lista = (0 until textos.length()).map(textos::getString)
        val mapa = JSONObject()
        val faltan = mutableListOf<String>()
        // A text with a cached translation goes into the immediate map. Every other text is
        // requested from the API.
        lista.forEach { s -> traducidas[s]?.let { mapa.put(s, it) } ?: faltan.add(s) }
        if (mapa.length() > 0) entregar(mapa)   // los ya conocidos, al instante
        if (faltan.isEmpty()) return
        alcance.launch {
            val resultado = Api.traducir(faltan)
            val nuevos = JSONObject()
            faltan.forEachIndexed { i, s ->
                val t = resultado[i] ?: s   // sin traducción, el original
                // Only real translations are cached, so texts that failed are asked for again next
                // time.
                if (resultado[i] != null) traducidas[s] = t
                nuevos.put(s, t)
            }
            entregar(nuevos)
        }
    }

    /** Pasa las traducciones a la capa. */
    internal fun entregar(mapa: JSONObject) {
        // The guard skips the call when the page has not yet defined the receiver function.
        web.evaluateJavascript("window.__capaTraducido&&window.__capaTraducido($mapa)", null)
    }

    // ── Acciones que la interfaz pide a la tienda ──
    fun abrir(url: String) { articulo.value = null; web.loadUrl(url) }

    /** Abre el catálogo principal y, poco después, borra el historial. */
    fun portada() {
        categoriaActual.value = null
        subcategorias.clear()
        categoriaBloqueada.value = false
        abrir(urlCatalogo(Datos.catalogoPrincipal()))
        // The history is cleared after a delay, presumably once the new page has entered history;
        // the old pages then cannot be reached with back.
        web.postDelayed({ web.clearHistory(); puedeVolver.value = false }, 1500)
    }

    fun buscar(texto: String) {
        val limpio = texto.trim()
        if (limpio.isEmpty()) return
        categoriaActual.value = null
        subcategorias.clear()
        categoriaBloqueada.value = false
        // El término se traduce y se le quita el artículo inicial; si no sale nada, se busca tal cual.
        alcance.launch {
            val ingles = Api.traducir(listOf(limpio), true)
                .firstOrNull()?.replace(Regex("^(the|a|an)\\s+", RegexOption.IGNORE_CASE), "")?.trim()
            // A blank or missing translation falls back to the trimmed original text.
            abrir(urlCatalogo(Datos.catalogoPrincipal(), ingles?.ifBlank { null } ?: limpio))
        }
    }

    fun recargar() = web.reload()
    fun atras(): Boolean = if (web.canGoBack()) { web.goBack(); true } else false

    /** Manda a la capa la configuración actual sin recargar la página. */
    fun refrescarCapa() {
        // The current configuration is sent to the page's update function, so changes apply
        // without reinjecting the script.
        web.evaluateJavascript("window.__capaActualizar&&window.__capaActualizar(${configuracion()})", null)
    }
}

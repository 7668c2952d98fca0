/*
 * Holds the app's shared Compose state as a singleton and mirrors parts of it into a private
 * SharedPreferences file. cargar must run first, because the write methods use prefs.
 * aplicarConfig turns a catalog JSON into the tree, the featured categories, the disabled ids and
 * the offers, and stores the JSON. hijos, bloqueadas, catalogoDe and catalogoPrincipal then read
 * that state to work out which category ids can be shown or sold. Purchases and top-up requests
 * change only in-memory state, so balance, orders and requests are not written to prefs.
 */
package com.cynevex.comprasusa

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/** Estado de la app y su persistencia local en SharedPreferences. */
object Datos {
    /**
     * Assigned only in cargar; touching it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    // Catálogo configurado
    val multiplicador = mutableStateOf(2.0)
    val arbol = mutableStateListOf<Nodo>()              // todo el catálogo
    val principales = mutableStateListOf<Nodo>()         // categorías destacadas (subconjunto)
    /**
     * Holds only the ids listed in the config; their descendants are added later by bloqueadas and
     * are not stored here.
     */
    val desactivadas = mutableStateOf(setOf<Int>())     // ids apagados (cascada hacia abajo)
    val ofertas = mutableStateListOf<Articulo>()         // ofertas por defecto
    val configCargada = mutableStateOf(false)            // true cuando ya hubo una config válida

    val claveAdmin = mutableStateOf<String?>(null)

    /**
     * Starts at 25.0 on every launch, since cargar never restores it.
     */
    val saldo = mutableStateOf(25.0)
    val ordenes = mutableStateListOf<Orden>()
    val recargas = mutableStateListOf<SolicitudRecarga>()
    val perfil = mutableStateOf(Perfil())
    val sesionIniciada = mutableStateOf(false)
    val presentacionVista = mutableStateOf(false)

    fun cargar(ctx: Context) {
        prefs = ctx.getSharedPreferences("datos", Context.MODE_PRIVATE)
        sesionIniciada.value = prefs.getBoolean("sesion", false)
        presentacionVista.value = prefs.getBoolean("presentacion", false)
        // optString turns missing profile keys into empty strings, so an older stored profile
        // still loads.
        prefs.getString("perfil", null)?.let { texto ->
            JSONObject(texto).let { p ->
                perfil.value = Perfil(
                    nombre = p.optString("nombre"), calle = p.optString("calle"),
                    numero = p.optString("numero"), entreCalles = p.optString("entreCalles"),
                    referencia = p.optString("referencia"), telefono = p.optString("telefono")
                )
            }
        }
        claveAdmin.value = prefs.getString("admin", null)
        // Restaurar último catálogo conocido
        prefs.getString("config", null)?.let { runCatching { aplicarConfig(JSONObject(it)) } }
        prefs.getString("favoritos", null)?.let { list ->
            val a = JSONArray(list)
            favoritos.clear()
            for (i in 0 until a.length()) favoritos.add(Articulo.deJson(a.getJSONObject(i)))
        }
    }

    fun iniciarSesion() {
        sesionIniciada.value = true
        prefs.edit().putBoolean("sesion", true).apply()
    }

    fun cerrarSesion() {
        // Conserva el último catálogo guardado; borra el resto
        val ultimoConfig = prefs.getString("config", null)
        // The editor applies clear before the puts regardless of call order, so the saved config
        // survives; a null config just leaves the key absent.
        prefs.edit().clear().putString("config", ultimoConfig).apply()
        claveAdmin.value = null
        sesionIniciada.value = false
        presentacionVista.value = false
        perfil.value = Perfil()
        favoritos.clear()
        ordenes.clear()
        recargas.clear()
    }

    fun marcarPresentacionVista() {
        presentacionVista.value = true
        prefs.edit().putBoolean("presentacion", true).apply()
    }

    fun guardarPerfil(p: Perfil) {
        perfil.value = p
        prefs.edit().putString("perfil", JSONObject().apply {
            put("nombre", p.nombre); put("calle", p.calle); put("numero", p.numero)
            put("entreCalles", p.entreCalles); put("referencia", p.referencia); put("telefono", p.telefono)
        }.toString()).apply()
    }

    // --- Favoritos ---

    val favoritos = mutableStateListOf<Articulo>()

    fun esFavorito(id: String) = favoritos.any { it.id == id }

    fun alternarFavorito(a: Articulo) {
        val i = favoritos.indexOfFirst { it.id == a.id }
        // Toggling adds new favorites at the front and removes existing ones; the whole list is
        // then rewritten as JSON.
        if (i >= 0) favoritos.removeAt(i) else favoritos.add(0, a)
        prefs.edit().putString("favoritos", JSONArray(favoritos.map { it.aJson() }).toString()).apply()
    }

    // --- Configuración dinámica ---

    fun aplicarConfig(c: JSONObject) {
        // A missing mult falls back to 2.0.
        multiplicador.value = c.optDouble("mult", 2.0)

        val nodos = (c.optJSONArray("arbol") ?: JSONArray()).let { arr ->
            (0 until arr.length()).map { i ->
                val n = arr.getJSONObject(i)
                // id is required and throws if absent; a missing padre becomes 0, which
                // antepasados treats as the root.
                Nodo(n.getInt("id"), n.optInt("padre"), n.optString("nombre"))
            }
        }
        arbol.clear(); arbol.addAll(nodos)

        val prin = c.optJSONArray("principales") ?: JSONArray()
        principales.clear()
        for (i in 0 until prin.length()) {
            val p = prin.getJSONObject(i)
            // Featured ids not present in the tree are skipped; principales holds copies carrying
            // the custom emoji, not the tree's own instances.
            nodos.firstOrNull { it.id == p.getInt("id") }?.let { nodo ->
                principales.add(nodo.copy(emoji = p.optString("emoji")))   // emoji personalizado
            }
        }

        val off = c.optJSONArray("desactivadas") ?: JSONArray()
        desactivadas.value = (0 until off.length()).map { off.getInt(it) }.toSet()

        val lof = c.optJSONArray("ofertas") ?: JSONArray()
        ofertas.clear()
        for (i in 0 until lof.length()) ofertas.add(Articulo.deJson(lof.getJSONObject(i)))

        configCargada.value = true
        // The stored copy is what cargar restores next launch; during cargar this rewrites the
        // same string.
        prefs.edit().putString("config", c.toString()).apply()
    }

    /** Hijos directos de un nodo, ordenados por nombre, sin los bloqueados. */
    fun hijos(id: Int): List<Nodo> {
        val bloqueadas = bloqueadas()
        // The it.id != id check keeps a node whose padre is itself from listing itself as a child.
        return arbol.filter { it.padre == id && it.id != id && it.id !in bloqueadas }.sortedBy { it.nombre }
    }
    /** Antepasados de un nodo, incluido él mismo, hasta la raíz. */
    fun antepasados(id: Int): Set<Int> {
        val set = mutableSetOf<Int>()
        var cur: Int? = id
        // Follows padre links until 0, an unknown id, or a repeated id in a cycle. Example: 5→3→0
        // gives {5, 3}.
        while (cur != null && cur != 0 && set.add(cur)) cur = arbol.firstOrNull { it.id == cur }?.padre
        return set
    }
    fun nombreDe(id: Int): String? = arbol.firstOrNull { it.id == id }?.nombre

    val categoriasActivas: List<Nodo> get() = principales.filter { it.id !in desactivadas.value }

    /** Cascada: una categoría apagada desactiva todo lo que cuelga de ella. */
    fun bloqueadas(): Set<Int> {
        // Repeats full passes until nothing new is added, so arbol order doesn't matter. Example:
        // desactivadas {1}, node 3 listed before node 2, 2 under 1 and 3 under 2: the first pass
        // adds 2, the second adds 3.
        val out = desactivadas.value.toMutableSet()
        var cambio = true
        while (cambio) {
            cambio = false
            arbol.forEach { n -> if (n.padre in out && out.add(n.id)) cambio = true }
        }
        return out
    }

    /**
     * Catálogo vendible de un nodo: el nodo entero si no tiene ramas apagadas debajo;
     * si las tiene, el catálogo de cada uno de sus hijos activos.
     */
    fun catalogoDe(id: Int): List<Int> {
        val bl = bloqueadas()
        if (id in bl) return emptyList()
        // Example: node 1 has children 2 and 3, and 3 is disabled. tieneApagadas finds 3, so the
        // result is catalogoDe(2) = [2]. With nothing disabled the result is just [1].
        if (!tieneApagadas(bl, id, mutableSetOf())) return listOf(id)
        return arbol.filter { it.padre == id && it.id !in bl && it.id != id }
            .flatMap { catalogoDe(it.id) }
    }

    /** ¿Hay alguna rama desactivada bajo el id? (Cada nodo se visita una sola vez.) */
    private fun tieneApagadas(bl: Set<Int>, id: Int, visitados: MutableSet<Int>): Boolean {
        // visitados ends recursion on cycles and skips nodes already searched.
        if (!visitados.add(id)) return false
        return arbol.any { it.padre == id && (it.id in bl || tieneApagadas(bl, it.id, visitados)) }
    }

    /** Catálogo completo de la app: todas las principales activas, podadas. */
    fun catalogoPrincipal(): List<Int> = categoriasActivas.flatMap { catalogoDe(it.id) }

    fun guardarClaveAdmin(c: String?) {
        claveAdmin.value = c
        // Passing null deletes the stored key instead of saving a null string.
        prefs.edit().also { if (c == null) it.remove("admin") else it.putString("admin", c) }.apply()
    }

    // --- Saldo y pagos ---

    fun precioNuestro(origen: Double) = ((origen * multiplicador.value) * 100).roundToLong() / 100.0

    fun comprar(a: Articulo): Result<Orden> {
        // The multiplied price is rounded to cents: 3.333 × 2 = 6.666 → 666.6 → 667 → 6.67.
        val costo = precioNuestro(a.precioOrigen)
        if (costo > saldo.value) return Result.failure(IllegalStateException("Saldo insuficiente"))
        // The balance is rounded to cents so floating-point remainders don't build up: 25.0 − 6.67
        // = 18.33.
        saldo.value = ((saldo.value - costo) * 100).roundToLong() / 100.0
        // The id is "O-" plus the last six digits of the current milliseconds.
        val orden = Orden(
            id = "O-" + System.currentTimeMillis().toString().takeLast(6),
            articulo = a, precio = costo, fecha = System.currentTimeMillis(), estado = EstadoOrden.PENDIENTE
        )
        ordenes.add(0, orden)
        return Result.success(orden)
    }

    /**
     * Only records the request at the front of the list; saldo is not changed here.
     */
    fun pedirRecarga(monto: Double) {
        recargas.add(0, SolicitudRecarga(
            id = "R-" + System.currentTimeMillis().toString().takeLast(6),
            monto = monto, fecha = System.currentTimeMillis(), estado = "Esperando al mensajero"
        ))
    }

}

package com.cynevex.comprasusa

import org.json.JSONObject

/**
 * Modelo de artículo con el que trabaja la interfaz.
 *
 * `precioOrigen` es el precio del sitio original, en la moneda original.
 */
data class Articulo(
    val id: String,
    val titulo: String,
    val marca: String,
    val talla: String,
    val estado: String,
    val foto: String,
    val url: String,
    val precioOrigen: Double,
) {
    /** Serializa el artículo a JSON; [deJson] hace el camino inverso. */
    fun aJson(): JSONObject = JSONObject().apply {
        // Each key here is read back under the same name in deJson, so renaming one breaks
        // round-tripping.
        put("id", id)
        put("titulo", titulo)
        put("marca", marca)
        put("talla", talla)
        put("estado", estado)
        put("foto", foto)
        put("url", url)
        put("precioOrigen", precioOrigen)
    }

    companion object {
        /**
         * Keys must match those written in aJson. A missing key never throws: text fields become
         * empty strings and a missing or non-numeric price becomes 0.0.
         */
        fun deJson(o: JSONObject): Articulo = Articulo(
            id = o.optString("id"),
            titulo = o.optString("titulo"),
            marca = o.optString("marca"),
            talla = o.optString("talla"),
            estado = o.optString("estado"),
            foto = o.optString("foto"),
            url = o.optString("url"),
            precioOrigen = o.optDouble("precioOrigen", 0.0),
        )
    }
}

package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

internal suspend fun recomendarArticulo(
    articulo: Articulo,
    clave: String,
    recomendado: MutableState<Boolean>,
) {
    // Any exception from the request is swallowed here; on failure neither the flag nor the offers
    // list changes. On success an offer already listed moves to the front instead of repeating.
    val resultado = runCatching { Api.recomendar(articulo, clave) }
    if (resultado.isSuccess) {
        recomendado.value = true
        Datos.ofertas.removeAll { it.id == articulo.id }
        Datos.ofertas.add(0, articulo)
    }
}

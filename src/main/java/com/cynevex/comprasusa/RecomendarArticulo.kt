package com.cynevex.comprasusa

import androidx.compose.runtime.MutableState

internal suspend fun recomendarArticulo(
    articulo: Articulo,
    clave: String,
    recomendado: MutableState<Boolean>,
) {
    // Any exception from the request is swallowed here; on failure neither the flag nor the offers
    // list changes.
    val resultado = runCatching { Api.recomendar(articulo, clave) }
    if (resultado.isSuccess) {
        recomendado.value = true
        Datos.ofertas.add(0, articulo)
    }
}

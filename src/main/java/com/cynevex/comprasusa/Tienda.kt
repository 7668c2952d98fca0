package com.cynevex.comprasusa

import android.view.ViewGroup
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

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
            (tienda.web)
        },
        update = {
            // solo se hace visible cuando la tienda está lista
            it.alpha = if (tienda.lista.value) 1f else 0f
        }
    )
}

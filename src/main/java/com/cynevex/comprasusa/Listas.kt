/*
 * Composes the two list tabs. Categorias walks the category tree using a local stack of Nodo. With
 * an empty stack it lists Datos.categoriasActivas plus a Todas row; otherwise it lists the
 * children of the top node. The back key and the header both pop one level. Row taps go through
 * FilaItemContent together with the stack, and alAbrir and alTodas hand the choice to the caller.
 * Ordenes lists Datos.ordenes as rows showing the photo, title, id, price and status.
 */
package com.cynevex.comprasusa

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Las pestañas de lista: Categorías (el árbol, con una pila para bajar) y Órdenes.

@Composable
private fun Titulo(texto: String) {
    Text(texto, Modifier.padding(20.dp), color = Colores.texto, fontSize = 26.sp, fontWeight = FontWeight.Bold)
}

@Composable
internal fun Categorias(alAbrir: (Nodo) -> Unit, alTodas: () -> Unit) {
    // The stack lives only while this screen is composed, so leaving the tab and coming back
    // starts again at the root.
    val pila = remember { mutableStateListOf<Nodo>() }
    // The top of the stack decides the level shown. For example, the stack [Mujer, Ropa] lists
    // Datos.hijos of Ropa's id, and an empty stack lists the active top-level categories.
    val nodos = pila.lastOrNull()?.let { Datos.hijos(it.id) } ?: Datos.categoriasActivas
    // Active only when there is a level to pop, so at the root the back key is left to other
    // handlers.
    BackHandler(enabled = pila.isNotEmpty()) { pila.removeAt(pila.lastIndex) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // The header's back action pops exactly one level, the same as the back key.
        if (pila.isEmpty()) Titulo("Categorías") else Encabezado(pila.last().nombre) { pila.removeAt(pila.lastIndex) }
        LazyColumn {
            // The Todas row exists only at the root.
            if (pila.isEmpty()) item(key = "todas") { FilaLista("Todas", "🛍️", onClick = alTodas) }
            items(
                nodos.size,
                key = KeyAt({ (it as Nodo).id }, nodos),
                contentType = ContentTypeAt(NullContentType, nodos)
            ) { i -> with(FilaItemContent(nodos, alAbrir, pila)) { Content(i) } }
        }
    }
}

@Composable
internal fun Ordenes() {
    val ordenes = Datos.ordenes   // Datos.comprar pone la más nueva delante
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Titulo("Órdenes")
        if (ordenes.isEmpty()) {
            Vacio("📦", "Aún no tienes órdenes", "Cuando compres algo, aquí verás cómo va tu pedido.")
            return@Column
        }
        LazyColumn {
            // Rows are keyed by order id, so each row keeps its identity when the list changes.
            items(
                ordenes.size,
                key = OrdenesKeyAt({ (it as Orden).id }, ordenes),
                contentType = OrdenesContentTypeAt(OrdenesNullContentType, ordenes)
            ) { i -> FilaOrden(ordenes[i]) }
        }
    }
}

@Composable
private fun FilaOrden(orden: Orden) {
    // The order row is not clickable; it only shows the order.
    Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        AsyncImage(
            model = orden.articulo.foto,
            contentDescription = orden.articulo.titulo,
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(Colores.superficie),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.width(14.dp))
        Column {
            Text(orden.articulo.titulo, color = Colores.texto, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("${orden.id} · ${dinero(orden.precio)}", color = Colores.textoSuave, fontSize = 14.sp)
            Text(orden.estado.texto, color = Colores.aviso, fontSize = 13.sp)
        }
    }
}

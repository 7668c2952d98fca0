package com.cynevex.comprasusa

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// =================================================================================================
//  INICIO:  la tienda (el WebView con la capa) bajo la búsqueda, las píldoras y los chips de
//           subcategoría; con la píldora Ofertas, la cuadrícula de ofertas en su lugar.
// =================================================================================================

@Composable
internal fun Inicio(
    tienda: Tienda,
    burbuja: MutableState<Burbuja>,
    pestana: MutableState<Pestana>,
    verCompra: MutableState<Articulo?>
) {
    // Enabled only while the store reports that it can go back; otherwise the back key is left to
    // other handlers.
    BackHandler(enabled = tienda.puedeVolver.value) { tienda.atras() }
    // Remembered for each Tienda, so every pill receives the same action object across
    // recompositions.
    val alBurbuja = remember(tienda) { BurbujaAccion(tienda, burbuja, pestana) }
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        // Remembered for each Tienda, like alBurbuja, so the field keeps one action while the
        // store stays the same.
        Buscador(remember(tienda) { BuscarAccion(tienda, burbuja) })
        val activas = Datos.categoriasActivas
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            item(key = "todo") { with(TodoItem(burbuja.value, alBurbuja)) { Content() } }
            item(key = "ofertas") { with(OfertasItem(burbuja.value, alBurbuja)) { Content() } }
            items(
                activas.size,
                key = PildoraKeyLambda(NodoIdSelector, activas),
                contentType = PildoraContentTypeLambda(PildoraNullLambda, activas)
            ) { i -> with(PildoraItem(activas, burbuja.value, alBurbuja)) { Content(i) } }
        }
        // return@Column ends the column here. In Ofertas mode the chips, VistaTienda and the
        // article bar are therefore not composed at all.
        if (burbuja.value == Burbuja.Ofertas) {
            Ofertas(AbrirArticuloAccion(tienda, pestana, burbuja))
            return@Column
        }
        // toList takes a snapshot, so the size and the indexes used by the items below read the
        // same list during this composition.
        val subcategorias = tienda.subcategorias.toList()
        // The chip row exists only when the store has subcategories. An empty list hides the whole
        // row.
        if (subcategorias.isNotEmpty()) {
            val alSubcategoria = remember(tienda) { NodoAccion(burbuja, tienda, pestana) }
            LazyRow(
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(
                    subcategorias.size,
                    key = ChipKeyLambda(NodoIdKey, subcategorias),
                    contentType = ChipContentTypeLambda(ChipNullLambda, subcategorias)
                ) { i -> with(ChipItem(subcategorias, alSubcategoria)) { Content(i) } }
            }
        }
        // weight(1f) gives the store all the height left between the rows above and the article
        // bar below.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            VistaTienda(tienda, Modifier.fillMaxSize())
            // The order of the branches matters: a blocked category wins over a load failure, and
            // a failure wins over the spinner. Only the first true branch is drawn over the
            // WebView, which stays composed underneath.
            when {
                tienda.categoriaBloqueada.value ->
                    Vacio("🚫", "Categoría no disponible", "Esta categoría no se vende en Trinidad.")
                tienda.fallo.value -> Column(
                    Modifier.fillMaxSize().background(Colores.fondo),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    Text("No se pudo cargar la tienda.", color = Colores.textoSuave)
                    Spacer(Modifier.height(16.dp))
                    Button(onClick = { tienda.recargar() }) { Text("Reintentar") }
                }
                // The spinner shows while cargando is true or while lista is still false.
                tienda.cargando.value || !tienda.lista.value ->
                    CircularProgressIndicator(Modifier.align(Alignment.Center), color = Colores.acento)
            }
        }
        // The bar appears only while the store has an article open. The blocked flag is passed
        // along so the bar can show the notice instead.
        tienda.articulo.value?.let { BarraArticulo(it, tienda.articuloBloqueado.value, VerCompraAccion(verCompra)) }
    }
}

/** Campo de búsqueda de la tienda. */
@Composable
private fun Buscador(alBuscar: (String) -> Unit) {
    // The typed text stays local. It reaches alBuscar only through the search icon or the
    // keyboard's search action.
    var texto by remember { mutableStateOf("") }
    OutlinedTextField(
        value = texto,
        onValueChange = { texto = it },
        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        placeholder = { Text("Buscar en USA") },
        trailingIcon = {
            IconButton(onClick = { alBuscar(texto) }) { Icon(Icons.Filled.Search, "Buscar") }
        },
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
        keyboardActions = KeyboardActions(onSearch = { alBuscar(texto) }),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}

/** Barra del artículo abierto: nuestro precio y comprar; en modo administrador, recomendarlo. */
@Composable
private fun BarraArticulo(articulo: Articulo, bloqueado: Boolean, alComprar: (Articulo) -> Unit) {
    // A non-null admin key is the only thing that makes the Recomendar button appear.
    val clave = Datos.claveAdmin.value
    // Keyed on the article id, so the recommended state starts at false again whenever a different
    // article opens.
    val recomendado = remember(articulo.id) { mutableStateOf(false) }
    // The recommendation is a suspend call launched in this composition's scope, so it is
    // cancelled if the bar leaves composition.
    val alcance = rememberCoroutineScope()
    Row(
        Modifier.fillMaxWidth().background(Colores.superficie).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A blocked article shows only the notice; return@Row skips the price and both buttons.
        if (bloqueado) {
            Text("Este artículo no está disponible en Trinidad.", Modifier.weight(1f), color = Colores.aviso)
            return@Row
        }
        // The price is Datos.precioNuestro applied to the origin price and formatted by dinero,
        // the same price the cards show.
        Text(
            dinero(Datos.precioNuestro(articulo.precioOrigen)), Modifier.weight(1f),
            color = Colores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold
        )
        if (clave != null) {
            // recomendarArticulo receives the recomendado state. Once it becomes true the button
            // reads Recomendado and is disabled.
            OutlinedButton(
                onClick = { alcance.launch { recomendarArticulo(articulo, clave, recomendado) } },
                enabled = !recomendado.value
            ) { Text(if (recomendado.value) "Recomendado" else "Recomendar") }
            Spacer(Modifier.width(8.dp))
        }
        Button(onClick = { alComprar(articulo) }) { Text("Comprar") }
    }
}

/** Cuadrícula de las ofertas recomendadas. */
@Composable
private fun Ofertas(alAbrir: (Articulo) -> Unit) {
    // An empty offers list shows the empty state instead of an empty grid.
    if (Datos.ofertas.isEmpty()) {
        Vacio("🔥", "Aún no hay ofertas", "Pronto verás aquí los artículos que te recomendamos.")
        return
    }
    LazyVerticalGrid(
        columns = GridCells.Fixed(2),
        contentPadding = PaddingValues(12.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Keyed by article id; LazyVerticalGrid requires keys to be unique, so the same id must
        // not appear twice in Datos.ofertas.
        items(Datos.ofertas, key = { it.id }) { TarjetaArticulo(it, alAbrir) }
    }
}

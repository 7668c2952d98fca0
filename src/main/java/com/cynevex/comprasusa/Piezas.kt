/*
 * Provides the composables shared by the screens, all styled from Colores: selectable filter
 * pills, outlined chips, list rows with an optional emoji and label, a centred empty state, and
 * article cards. It also holds dinero, which formats every amount shown. Card prices go through
 * Datos.precioNuestro before formatting, so cards show the store's own price and never the raw
 * origin price.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import java.util.Locale

// Piezas compartidas por las pantallas: píldoras, chips, filas, estado vacío y tarjetas.

/** Importe en dólares con dos decimales: 12.5 → "$12.50". */
fun dinero(importe: Double): String = "$" + String.format(Locale.US, "%.2f", importe)

/** Píldora de filtro de la tienda (Todo, Ofertas o una categoría). */
@Composable
fun Pildora(texto: String, seleccionado: Boolean, alPulsar: () -> Unit) {
    // Modifier order matters. clip before background gives the rounded fill, and clickable before
    // padding makes the whole pill, padding included, the tap target. RoundedCornerShape(50) means
    // 50 percent, so both ends are fully round.
    Text(
        texto,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(if (seleccionado) Colores.acento else Colores.superficieAlta)
            .clickable(onClick = alPulsar)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (seleccionado) Colores.sobreAcento else Colores.texto,
        fontSize = 14.sp,
        fontWeight = if (seleccionado) FontWeight.SemiBold else FontWeight.Normal
    )
}

/** Chip de subcategoría bajo las píldoras. */
@Composable
fun Chip(texto: String, alPulsar: () -> Unit) {
    // Modifiers are applied in the same order as in Pildora. The border uses the same 8.dp shape
    // as the clip, so the outline follows the rounded corners.
    Text(
        texto,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .border(1.dp, Colores.borde, RoundedCornerShape(8.dp))
            .clickable(onClick = alPulsar)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        color = Colores.textoSuave,
        fontSize = 13.sp
    )
}

/** Fila de lista: icono (emoji), título, etiqueta opcional a la derecha y flecha. */
@Composable
fun FilaLista(titulo: String, icono: String?, etiqueta: String? = null, onClick: () -> Unit) {
    // The whole row is clickable across its full width, so the label and the arrow are part of the
    // tap target.
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 20.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A null icon drops both the emoji and its spacer, so the title then starts at the row
        // padding.
        if (icono != null) {
            Text(icono, fontSize = 20.sp)
            Spacer(Modifier.width(14.dp))
        }
        // weight(1f) lets the title take the remaining width, which keeps the label and the arrow
        // at the right edge.
        Text(titulo, Modifier.weight(1f), color = Colores.texto, fontSize = 16.sp)
        // A null or blank label is not drawn at all, and maxLines 1 keeps a long label on a single
        // line.
        if (!etiqueta.isNullOrBlank()) Text(etiqueta, color = Colores.textoSuave, fontSize = 14.sp, maxLines = 1)
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, tint = Colores.textoSuave)
    }
}

/** Estado vacío común: emoji grande, título y texto, centrados. */
@Composable
fun Vacio(emoji: String, titulo: String, texto: String) {
    // fillMaxSize centres the content within whatever space the caller gives it, such as the store
    // box in Inicio or a whole tab.
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        Text(emoji, fontSize = 56.sp)
        Spacer(Modifier.height(16.dp))
        Text(titulo, color = Colores.texto, fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(8.dp))
        Text(texto, color = Colores.textoSuave, textAlign = TextAlign.Center)
    }
}

/** Tarjeta de un artículo: foto, título y nuestro precio. */
@Composable
fun TarjetaArticulo(articulo: Articulo, alAbrir: (Articulo) -> Unit) {
    Column(Modifier.clickable { alAbrir(articulo) }) {
        // aspectRatio 0.8 sets width divided by height, so a 160dp wide card gets a 200dp tall
        // photo, cropped to fill it.
        AsyncImage(
            model = articulo.foto,
            contentDescription = articulo.titulo,
            modifier = Modifier.fillMaxWidth().aspectRatio(0.8f).clip(RoundedCornerShape(12.dp))
                .background(Colores.superficie),
            contentScale = ContentScale.Crop
        )
        Spacer(Modifier.height(6.dp))
        // Titles are cut at two lines with an ellipsis.
        Text(articulo.titulo, color = Colores.texto, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Text(dinero(Datos.precioNuestro(articulo.precioOrigen)), color = Colores.texto, fontWeight = FontWeight.Bold)
    }
}

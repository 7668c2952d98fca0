/*
 * Shows the checkout flow as two modal bottom sheets. HojaCompra reads the profile, the balance
 * and a computed price from Datos. It then shows either a buy button that calls Datos.comprar or a
 * top-up button, depending on whether the balance covers the price. Neither sheet hides itself:
 * they only report through callbacks, so the caller decides when each sheet is composed, including
 * opening HojaProteccion when alProteccion fires. The only local state is the error message from a
 * failed purchase. The private helpers Seccion, Caja, Linea and Punto give the two sheets a shared
 * look.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.RadioButtonChecked
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Payments
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage

// Las hojas de compra y protección. Son hojas "sheet" que suben desde abajo
// (ModalBottomSheet). Aquí vive todo lo del checkout: la entrega, el
// resumen de precios y la confirmación.

/**
 * Hoja de compra. Arriba muestra el artículo, debajo la entrega,
 * después el resumen de precios con el total y el saldo,
 * y abajo el botón Comprar.
 */
@Composable
fun HojaCompra(
    articulo: Articulo,
    alCerrar: () -> Unit,
    alProteccion: () -> Unit,
    alRecargar: () -> Unit,
    alComprado: () -> Unit
) {
    val perfil = Datos.perfil.value
    // The balance is read through a delegate, so composition observes it. When Datos.saldo
    // changes, this sheet recomposes, recalculates alcanza and can switch between the Recargar and
    // Comprar branches without being reopened.
    val saldo by Datos.saldo
    // The price shown to the user comes from Datos.precioNuestro applied to articulo.precioOrigen.
    // This single value feeds the Artículo line, the Total, the button label and the shortfall, so
    // all four always agree.
    val precioNuestro = Datos.precioNuestro(articulo.precioOrigen)
    // An equal balance counts as enough. For example, a saldo of 50 against a price of 50 shows
    // the Comprar button.
    val alcanza = saldo >= precioNuestro
    // Starts as null each time the sheet enters composition. Once a purchase fails, the message
    // stays until the sheet leaves composition or another attempt sets it.
    var error by remember { mutableStateOf<String?>(null) }

    // skipPartiallyExpanded = true opens the sheet fully expanded. A swipe-down or a tap outside
    // only calls alCerrar, and the caller must then remove the sheet from composition.
    ModalBottomSheet(
        onDismissRequest = alCerrar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Colores.fondo
    ) {
        // The padding comes after verticalScroll, so it sits inside the scrolling content.
        // navigationBarsPadding keeps the bottom row clear of the system navigation bar.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
        ) {
            Text("Confirmar compra", color = Colores.texto,
                fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(16.dp))

            // Resumen del artículo: minifoto, título, marca, talla y estado
            Row(verticalAlignment = Alignment.Top) {
                AsyncImage(
                    model = articulo.foto,
                    contentDescription = articulo.titulo,
                    modifier = Modifier
                        .size(84.dp)
                        .clip(RoundedCornerShape(10.dp))
                        .background(Colores.superficie),
                    contentScale = ContentScale.Crop
                )
                Spacer(Modifier.width(14.dp))
                Column {
                    Text(articulo.titulo, color = Colores.texto, fontWeight = FontWeight.Medium, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    // The brand line is left out entirely when the brand is blank, rather than
                    // showing an empty "Marca:".
                    if (articulo.marca.isNotBlank()) {
                        Text("Marca: ${articulo.marca}", color = Colores.textoSuave, fontSize = 14.sp)
                    }
                    // Joins only the non-blank values of talla and estado. For example, talla "M"
                    // with a blank estado shows just "M", with no separator.
                    Text(
                        listOf(articulo.talla, articulo.estado).filter { it.isNotBlank() }.joinToString(" · "),
                        color = Colores.textoSuave, fontSize = 14.sp
                    )
                }
            }

            Seccion("Entrega")
            Caja {
                Row(verticalAlignment = Alignment.Top) {
                    Icon(Icons.Filled.RadioButtonChecked, null, tint = Colores.acento)
                    Spacer(Modifier.width(12.dp))
                    Column {
                        Text("Entrega en Trinidad", color = Colores.texto, fontWeight = FontWeight.SemiBold)
                        // The delivery address comes from the profile read above.
                        Text(perfil.direccionCompleta, color = Colores.textoSuave)
                        Spacer(Modifier.height(6.dp))
                        Text("Próximamente en tu tienda", color = Colores.aviso)
                    }
                }
            }

            Seccion("Resumen")
            // Shipping is listed as included and no other charge is added, so this amount and the
            // Total below are the same number.
            Linea("Artículo", dinero(precioNuestro))
            Linea("Envío a Trinidad", "Incluido")

            // Aviso clicable de protección al comprador
            Row(
                modifier = Modifier
                    .clickable(onClick = alProteccion)
                    .padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.VerifiedUser, null, tint = Colores.acento, modifier = Modifier.size(18.dp))
                Spacer(Modifier.width(6.dp))
                Text("Con protección al comprador",
                    color = Colores.acento, textDecoration = TextDecoration.Underline)
            }

            HorizontalDivider(color = Colores.superficie, modifier = Modifier.padding(vertical = 10.dp))
            Linea("Total", dinero(precioNuestro), fuerte = true)
            Linea("Tu saldo", dinero(saldo))

            // Shows the message from the last failed Datos.comprar call, just under the balance
            // line.
            error?.let {
                Text(it, color = Colores.error, modifier = Modifier.padding(top = 8.dp))
            }

            Spacer(Modifier.height(16.dp))

            // Botón Comprar o, si no alcanza el saldo, lo que falta y el botón Recargar
            if (alcanza) {
                // Datos.comprar returns a Result. When it carries no exception message, alComprado
                // runs. Otherwise the message goes into error and the sheet stays open so the user
                // can see it.
                Button(
                    onClick = {
                        val err = Datos.comprar(articulo).exceptionOrNull()?.message
                        if (err == null) alComprado() else error = err
                    },
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text(
                    "Comprar en USA por ${dinero(precioNuestro)}",
                    fontWeight = FontWeight.Bold
                ) }
            } else {
                // This branch only runs when alcanza is false, so the difference is positive. For
                // example, a price of 120 with a saldo of 80 shows dinero(40).
                Text(
                    "Te faltan ${dinero(precioNuestro - saldo)} de saldo.",
                    color = Colores.aviso
                )
                Spacer(Modifier.height(8.dp))
                // The sheet stays composed after alRecargar. If the balance later rises to cover
                // the price, the observed saldo makes this branch switch to Comprar.
                Button(
                    onClick = alRecargar,
                    modifier = Modifier.fillMaxWidth().height(54.dp),
                    shape = RoundedCornerShape(12.dp)
                ) { Text("Recargar saldo") }
            }

            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Outlined.Lock, null, tint = Colores.textoSuave, modifier = Modifier.size(14.dp))
                Spacer(Modifier.width(6.dp))
                Text("Tu saldo solo se descuenta al confirmar", color = Colores.textoSuave, fontSize = 13.sp)
            }
        }
    }
}

/** Título de sección dentro de la hoja de compra. */
@Composable
private fun Seccion(titulo: String) {
    // The large top padding separates each section from whatever comes before it.
    Text(titulo, color = Colores.texto, fontWeight = FontWeight.SemiBold, fontSize = 17.sp,
        modifier = Modifier.padding(top = 22.dp, bottom = 8.dp))
}

/** Caja redondeada con el color de superficie que agrupa filas del checkout. */
@Composable
private fun Caja(contenido: @Composable ColumnScope.() -> Unit) {
    // contenido is passed straight in as the Column content, so callers lay out their children in
    // ColumnScope with the box's clip, background and inner padding.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(Colores.superficie)
            .padding(14.dp),
        content = contenido
    )
}

/** Fila del checkout con un texto a la izquierda y otro a la derecha (tipo recibo). */
@Composable
private fun Linea(izq: String, der: String, fuerte: Boolean = false) {
    // The left text takes all the remaining width through weight(1f), which pushes the amount to
    // the right edge. A long label wraps instead of squeezing the amount. Top alignment lines the
    // amount up with the label's first line.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.Top) {
        Text(
            izq, color = if (fuerte) Colores.texto else Colores.textoSuave,
            fontWeight = if (fuerte) FontWeight.SemiBold else FontWeight.Normal,
            fontSize = if (fuerte) 18.sp else 15.sp,
            modifier = Modifier.weight(1f)
        )
        // fuerte changes only the weight and size of the amount. Its color is always
        // Colores.texto.
        Text(
            der, color = Colores.texto,
            fontWeight = if (fuerte) FontWeight.Bold else FontWeight.Normal,
            fontSize = if (fuerte) 18.sp else 15.sp
        )
    }
}

/**
 * Hoja de protección al comprador ("así te cubrimos"). Se abre desde el
 * enlace clicable de la hoja de compra. Lista los 3 puntos de la garantía.
 */
@Composable
fun HojaProteccion(alCerrar: () -> Unit) {
    // Uses the same fully expanded sheet setup as HojaCompra. Both dismissing the sheet and
    // pressing the bottom button call alCerrar, so the caller decides what is shown afterwards.
    ModalBottomSheet(
        onDismissRequest = alCerrar,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = Colores.fondo
    ) {
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 24.dp)
                .navigationBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The circular badge behind the icon uses acentoOscuro at half alpha.
            Box(
                modifier = Modifier.size(84.dp).clip(CircleShape).background(Colores.acentoOscuro.copy(alpha = 0.5f)),
                contentAlignment = Alignment.Center
            ) { Icon(Icons.Outlined.VerifiedUser, null, tint = Colores.acento, modifier = Modifier.size(44.dp)) }
            Spacer(Modifier.height(16.dp))
            Text("Protección al comprador", color = Colores.texto,
                fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
            Spacer(Modifier.height(8.dp))
            Text("En cada compra que haces con nosotros, estás cubierto.",
                color = Colores.textoSuave, textAlign = TextAlign.Center, fontSize = 16.sp)

            Spacer(Modifier.height(20.dp))
            // The three guarantee points are fixed in code, each with its own icon, title and body
            // text.
            Punto(Icons.Outlined.Payments, "Devolución de tu saldo") {
                Text("Si el producto llega dañado, fuera de la descripción o no llega, te devolvemos tu saldo.",
                    color = Colores.textoSuave)
            }
            Punto(Icons.Outlined.Lock, "Compras seguras") {
                Text("Encontramos productos reales y verificables y te los mostramos comparados con USA antes de que compres.",
                    color = Colores.textoSuave)
            }
            Punto(Icons.Outlined.ChatBubbleOutline, "Te ayudamos") {
                Text("Si tienes un problema con tu compra, te ayudamos hasta que se resuelva.",
                    color = Colores.textoSuave)
            }

            Spacer(Modifier.height(20.dp))
            // The button closes the sheet in the same way as a dismissal. It has no separate
            // navigation of its own.
            Button(
                onClick = alCerrar,
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Mostrarme los productos") }
            Spacer(Modifier.height(12.dp))
        }
    }
}

/** Un punto de la hoja de protección: icono + título + cuerpo de texto. */
@Composable
private fun Punto(icono: ImageVector, titulo: String, cuerpo: @Composable ColumnScope.() -> Unit) {
    // The icon is top-aligned, so it stays level with the title when the body wraps onto several
    // lines. cuerpo runs inside a Column, so a caller can stack more than one composable under the
    // title.
    Row(modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Icon(icono, null, tint = Colores.acento, modifier = Modifier.size(28.dp))
        Spacer(Modifier.width(14.dp))
        Column {
            Text(titulo, color = Colores.texto, fontWeight = FontWeight.SemiBold, fontSize = 17.sp)
            Spacer(Modifier.height(4.dp))
            cuerpo()
        }
    }
}

/*
 * Builds the account section of a Compose shopping app. A root composable picks one sub-screen
 * from a nullable PantallaCuenta value and gives each sub-screen a callback that sets that value
 * back to null, which returns to the main account view. The main view reads the profile, balance,
 * top-up requests and favourites from the shared Datos object, and it routes to favourites, top-up
 * or delivery address through that same callback. The top-up screen keeps the typed amount as
 * local text and calls Datos.pedirRecarga once before it switches to a confirmation view. The
 * admin-key dialog checks the typed key through ApiAdmin in a coroutine and stores a key in Datos
 * only when the check reports success.
 */
package com.cynevex.comprasusa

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
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import kotlinx.coroutines.launch

/**
 * Works as a small router. A null value shows the main account view, and every sub-screen's back
 * or save action calls alCambiar(null) to return there. A value not matched by the branches below
 * falls to else and renders nothing, so a new screen needs its own branch here before it can
 * appear.
 */
@Composable
fun PantallaCuentaRaiz(
    cuenta: PantallaCuenta?,
    alCambiar: (PantallaCuenta?) -> Unit,
    alAbrirArticulo: (Articulo) -> Unit
) {
    when (cuenta) {
        null -> Cuenta(alCambiar)
        PantallaCuenta.FAVORITOS -> Favoritos({ alCambiar(null) }, alAbrirArticulo)
        PantallaCuenta.RECARGAR -> Recargar { alCambiar(null) }
        PantallaCuenta.DIRECCION -> Column {
            Encabezado("Datos de entrega") { alCambiar(null) }
            // alGuardar here only returns to the main account view; this branch does not write the
            // address itself.
            FormularioDireccion(
                titulo = "Tu dirección en Trinidad",
                boton = "Guardar",
                alGuardar = { alCambiar(null) }
            )
        }
        else -> Unit
    }
}

/**
 * Main account screen. perfil and saldo are read from Datos by delegation, so each composition
 * sees their current values. ir forwards navigation requests up to the root router.
 */
@Composable
private fun Cuenta(ir: (PantallaCuenta?) -> Unit) {
    val perfil by Datos.perfil
    val saldo by Datos.saldo

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
    ) {
        // Cabecera
        Row(
            Modifier.padding(20.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(56.dp)
                    .clip(CircleShape)
                    .background(Colores.acentoOscuro),
                contentAlignment = Alignment.Center
            ) {
                // The avatar shows the first character of the name in uppercase. On an empty name,
                // take(1) yields an empty string, so the circle is left blank instead of throwing.
                Text(
                    perfil.nombre.take(1).uppercase(),
                    color = Colores.texto,
                    fontSize = 24.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            Spacer(Modifier.width(14.dp))
            Column {
                Text(
                    perfil.nombre,
                    color = Colores.texto,
                    fontSize = 22.sp,
                    fontWeight = FontWeight.Bold
                )
                // The +53 prefix is fixed text, placed before whatever perfil.telefono holds.
                Text("+53 ${perfil.telefono}", color = Colores.textoSuave, fontSize = 14.sp)
            }
        }

        // Tarjeta de saldo
        Column(
            Modifier
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(18.dp))
                .background(Brush.linearGradient(listOf(Colores.acentoOscuro, Colores.superficieAlta)))
                .padding(20.dp)
        ) {
            Text("Tu saldo", color = Colores.texto.copy(alpha = 0.8f), fontSize = 14.sp)
            Text(
                dinero(saldo),
                color = Colores.texto,
                fontSize = 40.sp,
                fontWeight = FontWeight.Bold
            )
            Text(
                "Saldo de prueba",
                color = Colores.texto.copy(alpha = 0.6f),
                fontSize = 12.sp
            )
            Spacer(Modifier.height(14.dp))

            // The top-up screen opens through the root router rather than inline, so its back
            // arrow comes back here via alCambiar(null).
            Button(
                onClick = { ir(PantallaCuenta.RECARGAR) },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                shape = RoundedCornerShape(12.dp)
            ) { Text("Recargar saldo") }
        }

        // Recargas solicitadas, con su estado y código
        if (Datos.recargas.isNotEmpty()) {
            // This header and the request list appear only when at least one top-up has been
            // requested.
            Spacer(Modifier.height(16.dp))
            Text(
                "Recargas pedidas",
                modifier = Modifier.padding(horizontal = 20.dp),
                color = Colores.textoSuave,
                fontSize = 13.sp
            )
            // Each row puts the id and amount first, filling the spare width through weight(1f),
            // and then the status text in the warning colour. Top alignment keeps the status on
            // the first line if the left text wraps.
            Datos.recargas.forEach { recarga ->
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 20.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    Text(
                        "${recarga.id} · ${dinero(recarga.monto)}",
                        modifier = Modifier.weight(1f),
                        color = Colores.texto
                    )
                    Text(recarga.estado, color = Colores.aviso, fontSize = 13.sp)
                }
            }
        }

        Spacer(Modifier.height(12.dp))

        // The trailing value of each row is live data: the favourites row shows the count and the
        // address row shows the street.
        FilaLista("Favoritos", "❤️", "${Datos.favoritos.size}") { ir(PantallaCuenta.FAVORITOS) }
        FilaLista("Datos de entrega", "🏠", perfil.calle) { ir(PantallaCuenta.DIRECCION) }

        // Acceso al panel de administrador por clave
        val claveGuardada by Datos.claveAdmin
        // pedirClave is local UI state only. Setting it opens DialogoClave, and the dialog's close
        // callback resets it.
        var pedirClave by remember { mutableStateOf(false) }
        // This row is a toggle. With a key stored, a tap clears it through guardarClaveAdmin(null)
        // and opens no dialog. With no key, a tap sets pedirClave to show the key dialog.
        FilaLista(
            titulo = if (claveGuardada != null) "Modo administrador: activo" else "Modo administrador",
            icono = "🛠️"
        ) {
            if (claveGuardada != null) Datos.guardarClaveAdmin(null) else pedirClave = true
        }
        // cerrarSesion is called directly; no confirmation step comes before it.
        FilaLista("Cerrar sesión", "🚪") { Datos.cerrarSesion() }

        // The dialog sits at the end of the Column, but AlertDialog draws in its own window, so
        // where it sits here does not change the layout.
        if (pedirClave) {
            DialogoClave { pedirClave = false }
        }
    }
}

/**
 * Favourites screen. An empty list shows a placeholder. Otherwise the items go in a two-column
 * lazy grid keyed by article id, so ids must be unique within Datos.favoritos, or the grid throws
 * on duplicate keys.
 */
@Composable
private fun Favoritos(alVolver: () -> Unit, alAbrir: (Articulo) -> Unit) {
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Encabezado("Favoritos", alVolver)
        if (Datos.favoritos.isEmpty()) {
            Vacio(
                "❤️",
                "Aún no tienes favoritos",
                "Toca el corazón de cualquier artículo para guardarlo aquí."
            )
        } else {
            LazyVerticalGrid(
                columns = GridCells.Fixed(2),
                contentPadding = PaddingValues(12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                items(Datos.favoritos, key = { it.id }) { articulo ->
                    TarjetaArticulo(articulo, alAbrir)
                }
            }
        }
    }
}

/**
 * Top-up screen. monto is the raw text the user types, and importe is worked out from it on every
 * recomposition. Text that does not parse as a Double, such as "" or "1.2.3", becomes 0.0 and
 * keeps the button disabled. hecho swaps the form for the confirmation once the request is made.
 */
@Composable
private fun Recargar(alVolver: () -> Unit) {
    val perfil = Datos.perfil.value
    var monto by remember { mutableStateOf("") }
    var hecho by remember { mutableStateOf(false) }
    val importe = monto.toDoubleOrNull() ?: 0.0

    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Encabezado("Recargar saldo", alVolver)

        if (hecho) {
            Vacio(
                "🛵",
                "¡Solicitud enviada!",
                "Un mensajero pasará a recoger ${dinero(importe)} en efectivo. Tu saldo se actualiza en cuanto lo confirmemos."
            )
        } else {
            Column(
                Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState())
                    .padding(20.dp)
            ) {
                Text(
                    "Recogida de efectivo en Trinidad",
                    color = Colores.texto,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    "Dinos cuánto quieres recargar y un mensajero pasa a recoger el efectivo por tu casa.",
                    color = Colores.textoSuave
                )
                Spacer(Modifier.height(20.dp))

                // Input is filtered to digits and dots and then cut to seven characters. For
                // example, "12a.5" becomes "12.5" and "12345678" becomes "1234567".
                Campo(
                    valor = monto,
                    alCambiar = { monto = it.filter { c -> c.isDigit() || c == '.' }.take(7) },
                    etiqueta = "Cantidad a recargar (USD)",
                    teclado = KeyboardType.Decimal,
                    prefijo = "$ "
                )

                Spacer(Modifier.height(20.dp))
                Text("Recogida en", color = Colores.textoSuave, fontSize = 13.sp)
                Spacer(Modifier.height(6.dp))
                Column(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Colores.superficie)
                        .padding(14.dp)
                ) {
                    Text(perfil.nombre, color = Colores.texto, fontWeight = FontWeight.Medium)
                    Text(perfil.direccionCompleta, color = Colores.textoSuave)
                    // The reference line is shown only when it is non-blank, so a reference of
                    // only spaces is hidden too.
                    if (perfil.referencia.isNotBlank()) {
                        Text(perfil.referencia, color = Colores.textoSuave)
                    }
                    Text("+53 ${perfil.telefono}", color = Colores.textoSuave)
                }
            }

            // Enabled only when importe is at least 1.0, so an amount like 0.5 cannot be sent. A
            // tap calls Datos.pedirRecarga once and then sets hecho, which replaces the form with
            // the confirmation. The confirmation text reuses importe, and that still holds the
            // sent amount because monto is left untouched.
            Button(
                onClick = {
                    Datos.pedirRecarga(importe)
                    hecho = true
                },
                modifier = Modifier
                    .padding(20.dp)
                    .fillMaxWidth()
                    .height(54.dp),
                enabled = importe >= 1.0,
                shape = RoundedCornerShape(12.dp)
            ) {
                // The label includes the formatted amount only when the button is enabled, so both
                // conditions use the same 1.0 threshold.
                Text(
                    if (importe >= 1.0) "Solicitar recogida de ${dinero(importe)}" else "Solicitar recogida",
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/** Cabecera común con botón de volver. */
@Composable
fun Encabezado(titulo: String, alVolver: () -> Unit) {
    // Used by the address branch of the router, by Favoritos and by Recargar; each passes a
    // callback that returns to the main account view.
    Row(
        Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = alVolver) {
            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
        }
        Text(
            titulo,
            color = Colores.texto,
            fontSize = 20.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

/** Diálogo para introducir la clave del panel de administrador. */
@Composable
private fun DialogoClave(alCerrar: () -> Unit) {
    // clave, error and verificando are remembered per dialog instance. Closing the dialog removes
    // it from composition, so they start fresh each time pedirClave reopens it.
    var clave by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var verificando by remember { mutableStateOf(false) }
    // The scope is tied to the dialog's composition. If the dialog leaves composition while a
    // check is running, the launched job is cancelled, so it does not go on to store the key.
    val alcance = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = alCerrar,
        confirmButton = {
            TextButton(
                onClick = {
                    verificando = true
                    alcance.launch {
                        val resultado = ApiAdmin.probarClave(clave)
                        verificando = false
                        // On success, the stored key comes from resultado.clave, not from the
                        // typed text, and the dialog closes. On failure, resultado.mensaje becomes
                        // the error under the field and the dialog stays open for another try.
                        if (resultado.ok) {
                            Datos.guardarClaveAdmin(resultado.clave)
                            alCerrar()
                        } else {
                            error = resultado.mensaje
                        }
                    }
                },
                enabled = clave.isNotEmpty() && !verificando
            ) {
                // While a check runs, a small spinner takes the place of the button label.
                if (verificando) {
                    CircularProgressIndicator(Modifier.size(16.dp), strokeWidth = 2.dp)
                } else {
                    Text("Entrar")
                }
            }
        },
        dismissButton = {
            TextButton(onClick = alCerrar) { Text("Cancelar") }
        },
        title = { Text("Modo administrador") },
        text = {
            Column {
                Text(
                    "Con la clave del panel podrás recomendar artículos desde la tienda.",
                    color = Colores.textoSuave
                )
                Spacer(Modifier.height(12.dp))
                // onValueChange only updates clave and never clears error. The field stays in the
                // error state while the user edits, until a later check replaces the message or a
                // success closes the dialog.
                OutlinedTextField(
                    value = clave,
                    onValueChange = { clave = it },
                    label = { Text("Clave") },
                    isError = error != null,
                    supportingText = error?.let { mensaje -> { Text(mensaje) } },
                    singleLine = true
                )
            }
        },
        containerColor = Colores.superficie
    )
}

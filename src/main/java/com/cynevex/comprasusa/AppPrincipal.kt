/*
 * Builds the root screen around one Tienda, the state shared by the tabs and sheets, and the load
 * of the catalogue configuration. The first LaunchedEffect fetches the config with Api.config and
 * hands it to Datos.aplicarConfig. The second waits for Datos.configCargada to become true and
 * then opens the store's portada once, guarded by configLista. Until the config is loaded the body
 * shows CargaConfig instead of any tab; after that the selected Pestana picks the screen. The
 * purchase, protection and photo sheets are composed after the Scaffold, so they are drawn on top
 * of whichever tab is showing.
 */
package com.cynevex.comprasusa

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

// =================================================================================================
//  LA APP:  barra inferior con las cinco pestañas, una sola Tienda para toda la sesión, la carga
//           de la configuración del catálogo y las hojas (compra, protección, fotos).
// =================================================================================================

@Composable
fun AppPrincipal() {
    val ctx = LocalContext.current
    // remember keeps the same Tienda across recompositions, and every tab and sheet below receives
    // this one instance.
    val tienda = remember { Tienda(ctx) }
    val pestana = remember { mutableStateOf(Pestana.INICIO) }
    val burbuja = remember { mutableStateOf<Burbuja>(Burbuja.Todo) }
    val pantallaCuenta = remember { mutableStateOf<PantallaCuenta?>(null) }
    // A non-null article opens HojaCompra at the end of this function, and every way out of that
    // sheet sets this back to null.
    val verCompra = remember { mutableStateOf<Articulo?>(null) }
    // Only a trigger: incrementing it restarts the config LaunchedEffect, which is keyed on this
    // value.
    val reintento = remember { mutableIntStateOf(0) }
    // true once the store has opened its first page (the portada) with a config.
    val configLista = remember { mutableStateOf(false) }
    var falloConfig by remember { mutableStateOf(false) }
    // Set from two places, the store callback and HojaCompra. It is cleared only when
    // HojaProteccion is closed.
    var proteccion by remember { mutableStateOf(false) }
    // Reassigned on every recomposition, so the store always calls a callback that writes this
    // composition's proteccion.
    tienda.alProteccion = { proteccion = true }

    // Keyed on the retry counter, so ReintentarAccion runs the load again.
    LaunchedEffect(reintento.intValue) {
        // Reset first so that a retry shows the progress indicator again instead of the old
        // failure text.
        falloConfig = false
        // Any failure in the request or the parsing becomes falloConfig = true, which CargaConfig
        // shows as the retry button. On success, refrescarCapa runs only after Datos already holds
        // the new config.
        runCatching { Api.config() }
            .onSuccess { Datos.aplicarConfig(it); tienda.refrescarCapa() }
            .onFailure { falloConfig = true }
    }
    // If configCargada ever goes false and then true again, configLista stops portada from running
    // a second time and replacing the page the user is on.
    LaunchedEffect(Datos.configCargada.value) {
        if (Datos.configCargada.value && !configLista.value) { tienda.portada(); configLista.value = true }
    }

    Scaffold(
        containerColor = Colores.fondo,
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            NavigationBar(containerColor = Colores.superficie) {
                // PestanaBarContent returns a function that takes the NavigationBar's RowScope,
                // and it is invoked here with that scope.
                PestanaBarContent(pestana, tienda, configLista, burbuja, pantallaCuenta)(this)
            }
        }
    ) { relleno ->
        Box(Modifier.fillMaxSize().padding(relleno)) {
            // While configCargada is false no tab is composed at all, so every tab can assume that
            // Datos already holds a config.
            if (!Datos.configCargada.value) CargaConfig(falloConfig, ReintentarAccion(reintento))
            else when (pestana.value) {
                Pestana.INICIO -> Inicio(tienda, burbuja, pestana, verCompra)
                Pestana.CATEGORIAS -> Categorias(NodoCategoriaAccion(burbuja, tienda, pestana)) {
                    burbuja.value = Burbuja.Todo; pestana.value = Pestana.INICIO; tienda.abrir(PrincipalTodasUrl())
                }
                Pestana.ORDENES -> Ordenes()
                Pestana.CHAT -> Vacio("💬", "Aún no hay mensajes", "Aquí verás tus conversaciones con nosotros.")
                Pestana.CUENTA -> PantallaCuentaRaiz(
                    pantallaCuenta.value, CuentaAccion(pantallaCuenta), AbrirArticuloAccion(tienda, pestana, burbuja)
                )
            }
        }
    }

    // Composed after the Scaffold, so the sheet is drawn above the current tab and the bottom bar.
    verCompra.value?.let { articulo ->
        HojaCompra(
            articulo,
            alCerrar = { verCompra.value = null },
            alProteccion = { proteccion = true },
            alRecargar = {
                verCompra.value = null; pestana.value = Pestana.CUENTA; pantallaCuenta.value = PantallaCuenta.RECARGAR
            },
            alComprado = { verCompra.value = null; pestana.value = Pestana.ORDENES }
        )
    }
    if (proteccion) HojaProteccion { proteccion = false }
    // tienda.fotos holds a pair of the URL list and the starting index. Closing the viewer sets it
    // back to null.
    tienda.fotos.value?.let { (urls, inicial) -> VisorFotos(urls, inicial) { tienda.fotos.value = null } }
}

/** Mientras no hay ninguna configuración: progreso o el fallo con su botón de reintento. */
@Composable
private fun CargaConfig(fallo: Boolean, alReintentar: () -> Unit) {
    Column(
        Modifier.fillMaxSize().padding(32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center
    ) {
        // The failure flag picks between the error text with its retry button and the spinner.
        if (fallo) {
            Text("No se pudo cargar el catálogo. Revisa tu conexión.", color = Colores.textoSuave)
            Spacer(Modifier.height(16.dp))
            Button(onClick = alReintentar) { Text("Reintentar") }
        } else {
            CircularProgressIndicator(color = Colores.acento)
        }
    }
}

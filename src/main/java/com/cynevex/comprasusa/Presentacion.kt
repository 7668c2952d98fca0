/*
 * Compose screens for an onboarding flow: a sign-in screen, a paged introduction, a name form and
 * a delivery-address form. The forms keep what the user types in local remembered state and write
 * to Datos only when their button is pressed. Both forms build their layout from
 * PantallaFormulario and their inputs from Campo. The step wrappers at the end only call into
 * Datos (marcarPresentacionVista, guardarPerfil through the forms) and never navigate themselves.
 * PantallaEntrar likewise only calls Datos.iniciarSesion().
 */
package com.cynevex.comprasusa

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.ColumnScope
import kotlinx.coroutines.launch
import kotlin.math.absoluteValue

/**
 * Full-screen entry screen with the app name, a tagline and one sign-in button.
 */
@Composable
fun PantallaEntrar() {
    Column(
        Modifier.fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(Colores.acentoOscuro, Colores.fondo, Colores.fondo)
                )
            )
            .systemBarsPadding()
            .padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // This spacer and the one below the tagline share the free height equally, so the logo
        // block sits centred and the button is pushed toward the bottom.
        Spacer(Modifier.weight(1f))
        Text("🛍️", fontSize = 72.sp)
        Spacer(Modifier.height(16.dp))
        Text(
            NOMBRE_APP, color = Colores.texto,
            fontSize = 34.sp, fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            "Lo mejor de Estados Unidos, hasta tu puerta en Trinidad.",
            color = Colores.textoSuave, fontSize = 16.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.weight(1f))
        // The button only calls Datos.iniciarSesion(); no account picker is opened here, which
        // matches the test-version note shown under it.
        Button(
            onClick = { Datos.iniciarSesion() },
            modifier = Modifier.fillMaxWidth().height(54.dp),
            shape = RoundedCornerShape(12.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = Color.White, contentColor = Color(0xFF1F1F1F)
            )
        ) { Text("Entrar con Google", fontSize = 16.sp, fontWeight = FontWeight.SemiBold) }
        Spacer(Modifier.height(12.dp))
        Text(
            "Versión de prueba: entra sin cuenta real.",
            color = Colores.textoSuave, fontSize = 12.sp
        )
        Spacer(Modifier.height(16.dp))
    }
}

/**
 * Page order of the introduction. The pager count and the row of dots both come from this list's
 * size, so adding an entry needs no other change. Each entry's colour tints the top of the
 * background while it is the current page.
 */
private val diapositivas = listOf(
    Diapositiva(
        "🇺🇸", "Compra en Estados Unidos desde Trinidad",
        "Miles de artículos de personas en EE. UU., muchos nuevos con etiqueta. " +
            "Con un toque.",
        Colores.acentoOscuro
    ),
    Diapositiva(
        "💵", "Paga con tu saldo",
        "Recarga en efectivo sin salir de casa: un mensajero pasa a recogerlo.",
        Color(0xFF1D5C7A)
    ),
    Diapositiva(
        "🛡️", "Compra protegida",
        "Si el artículo no llega o no es como se describe, te devolvemos tu saldo.",
        Color(0xFF5B3F86)
    ),
    Diapositiva(
        "📦", "Te lo llevamos a tu puerta",
        "Sigue cada orden en vivo, desde que la confirmamos hasta que llega a tu casa.",
        Color(0xFF7A4A1D)
    )
)

@OptIn(ExperimentalFoundationApi::class)
@Composable
fun Presentacion(alTerminar: () -> Unit) {
    val estado = rememberPagerState(pageCount = { diapositivas.size })
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition; it hides the skip button and switches the main button's
    // label and action.
    val ultima = estado.currentPage == diapositivas.lastIndex
    // Fades the gradient from one slide's colour to the next when currentPage changes, instead of
    // jumping.
    val fondo by animateColorAsState(diapositivas[estado.currentPage].tono, label = "fondo")
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(fondo, Colores.fondo)))
    ) {
        HorizontalPager(state = estado, Modifier.fillMaxSize()) { pagina ->
            // Distancia de esta página a la visible, para animar escala y opacidad
            val dif = (
                (estado.currentPage - pagina) + estado.currentPageOffsetFraction
                ).absoluteValue
            Column(
                Modifier.fillMaxSize().systemBarsPadding().padding(horizontal = 32.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                Box(
                    Modifier.size(200.dp).graphicsLayer {
                        // Worked example: on page 0 dragged 40% toward page 1, page 0 has dif 0.4
                        // (scale 0.9, alpha 0.8) and page 1 has dif |(0-1)+0.4| = 0.6 (scale 0.85,
                        // alpha 0.7). A page a full slot away shrinks to 0.75 at half opacity.
                        scaleX = 1f - dif * 0.25f
                        scaleY = 1f - dif * 0.25f
                        alpha = 1f - dif * 0.5f
                    }.clip(CircleShape)
                        .background(Color.White.copy(alpha = 0.08f))
                        .border(1.dp, Color.White.copy(alpha = 0.15f), CircleShape),
                    contentAlignment = Alignment.Center
                ) { Text(diapositivas[pagina].emoji, fontSize = 96.sp) }
                Spacer(Modifier.height(48.dp))
                // The title fades faster than the circle (alpha 1 - dif), so at dif 0.5 it is
                // already half transparent.
                Text(
                    diapositivas[pagina].titulo,
                    Modifier.graphicsLayer { alpha = 1f - dif },
                    color = Colores.texto, fontSize = 28.sp, fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center, lineHeight = 34.sp
                )
                Spacer(Modifier.height(16.dp))
                Text(
                    diapositivas[pagina].texto, color = Colores.textoSuave,
                    fontSize = 17.sp, textAlign = TextAlign.Center, lineHeight = 24.sp
                )
                // Leaves room at the bottom so the text is not covered by the dots and button,
                // which are drawn over the pager.
                Spacer(Modifier.height(120.dp))
            }
        }
        // On the last page the main button already finishes, so the skip button is not shown. Skip
        // calls the same alTerminar as Empezar.
        if (!ultima) {
            TextButton(
                alTerminar,
                Modifier.align(Alignment.TopEnd).systemBarsPadding().padding(8.dp)
            ) { Text("Saltar", color = Colores.textoSuave) }
        }
        // Declared after the pager inside the Box, so it draws on top of the pages.
        Column(
            Modifier.align(Alignment.BottomCenter).fillMaxWidth()
                .navigationBarsPadding().padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // One dot per slide; the current one animates to 28dp wide and takes the accent
                // colour.
                diapositivas.indices.forEach { i ->
                    val ancho by animateDpAsState(
                        if (i == estado.currentPage) 28.dp else 8.dp, label = "punto"
                    )
                    Box(
                        Modifier.height(8.dp).width(ancho).clip(CircleShape)
                            .background(
                                if (i == estado.currentPage) Colores.acento else Colores.borde
                            )
                    )
                }
            }
            Spacer(Modifier.height(24.dp))
            // animateScrollToPage is a suspend call, so it runs in the composition's coroutine
            // scope. The pager then animates one page forward.
            Button(
                onClick = {
                    if (ultima) alTerminar()
                    else scope.launch { estado.animateScrollToPage(estado.currentPage + 1) }
                },
                modifier = Modifier.fillMaxWidth().height(54.dp),
                shape = RoundedCornerShape(12.dp)
            ) {
                Text(
                    if (ultima) "Empezar" else "Siguiente", fontSize = 17.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

/**
 * The field starts from the saved name. Because of remember, later changes to Datos.perfil do not
 * reset what the user is typing.
 */
@Composable
fun PedirNombre() {
    var nombre by remember { mutableStateOf(Datos.perfil.value.nombre) }
    // Requires at least two characters after trimming the ends. " A " trims to "A" (length 1) and
    // keeps the button disabled, while "A B" counts 3.
    val valido = nombre.trim().length >= 2
    // Copies the profile as it is at press time, so only the name changes and the other saved
    // fields are kept.
    PantallaFormulario(
        titulo = "¿Cómo te llamas?",
        subtitulo = "Así sabremos a quién entregarle cada compra.",
        boton = "Continuar",
        habilitado = valido,
        alPulsar = { Datos.guardarPerfil(Datos.perfil.value.copy(nombre = nombre.trim())) }
    ) {
        Campo(
            nombre, { nombre = it }, "Nombre y apellidos",
            mayusculas = KeyboardCapitalization.Words, ultimo = true
        )
    }
}

/**
 * Address form for delivery. Fields are seeded once from the saved profile. On save it writes the
 * profile first and only then calls alGuardar.
 */
@Composable
fun FormularioDireccion(titulo: String, boton: String, alGuardar: () -> Unit) {
    val guardado = Datos.perfil.value
    var calle by remember { mutableStateOf(guardado.calle) }
    var numero by remember { mutableStateOf(guardado.numero) }
    var entre by remember { mutableStateOf(guardado.entreCalles) }
    var referencia by remember { mutableStateOf(guardado.referencia) }
    var telefono by remember { mutableStateOf(guardado.telefono) }
    // Only digits count. "5 123-4567" becomes "51234567", 8 digits, which is valid. The +53 prefix
    // is display only and never part of the value.
    val digitos = telefono.filter { it.isDigit() }
    val telValido = digitos.length == 8
    // Only street, house number and a valid phone enable the button; the cross-streets and
    // reference fields may stay blank.
    val valido = calle.isNotBlank() && numero.isNotBlank() && telValido
    PantallaFormulario(
        titulo = titulo,
        subtitulo = "Trinidad, Sancti Spíritus. Estos datos aparecen en cada orden.",
        boton = boton,
        habilitado = valido,
        alPulsar = {
            Datos.guardarPerfil(
                Datos.perfil.value.copy(
                    calle = calle.trim(), numero = numero.trim(),
                    entreCalles = entre.trim(), referencia = referencia.trim(),
                    telefono = telefono.filter { it.isDigit() }
                )
            )
            alGuardar()
        }
    ) {
        Campo(
            calle, { calle = it }, "Nombre de la calle",
            mayusculas = KeyboardCapitalization.Words
        )
        Campo(numero, { numero = it }, "Número de casa")
        Campo(
            entre, { entre = it }, "Entre calles",
            mayusculas = KeyboardCapitalization.Words
        )
        Campo(
            referencia, { referencia = it }, "Punto de referencia (opcional)",
            mayusculas = KeyboardCapitalization.Sentences
        )
        // The hint shows only after something is typed and the digit count is not 8. An empty
        // phone shows no error, but the button stays disabled.
        Campo(
            telefono, { telefono = it }, "Teléfono",
            teclado = KeyboardType.Phone, prefijo = "+53 ",
            ayuda = if (telefono.isNotEmpty() && !telValido) "Son 8 dígitos" else null,
            ultimo = true
        )
    }
}

/**
 * Shared form layout. The weighted scroll area takes all the height above the button, so the
 * button stays pinned at the bottom. imePadding lifts the whole column above the on-screen
 * keyboard.
 */
@Composable
fun PantallaFormulario(
    titulo: String,
    subtitulo: String,
    boton: String,
    habilitado: Boolean,
    alPulsar: () -> Unit,
    campos: @Composable ColumnScope.() -> Unit
) {
    Column(
        Modifier.fillMaxSize().systemBarsPadding().imePadding().padding(24.dp)
    ) {
        Column(
            Modifier.weight(1f).verticalScroll(rememberScrollState()),
            horizontalAlignment = Alignment.Start
        ) {
            Spacer(Modifier.height(24.dp))
            Text(
                titulo, color = Colores.texto, fontSize = 28.sp,
                fontWeight = FontWeight.Bold, lineHeight = 34.sp
            )
            Spacer(Modifier.height(8.dp))
            Text(subtitulo, color = Colores.textoSuave, fontSize = 15.sp)
            Spacer(Modifier.height(28.dp))
            // The caller's fields go here with 14dp between them.
            Column(
                verticalArrangement = Arrangement.spacedBy(14.dp),
                horizontalAlignment = Alignment.Start
            ) { campos() }
        }
        Button(
            onClick = alPulsar,
            modifier = Modifier.fillMaxWidth().height(54.dp),
            enabled = habilitado,
            shape = RoundedCornerShape(12.dp)
        ) { Text(boton, fontSize = 17.sp, fontWeight = FontWeight.SemiBold) }
    }
}

/**
 * Single-line outlined text field used by both forms.
 */
@Composable
fun Campo(
    valor: String,
    alCambiar: (String) -> Unit,
    etiqueta: String,
    teclado: KeyboardType = KeyboardType.Text,
    mayusculas: KeyboardCapitalization = KeyboardCapitalization.None,
    prefijo: String? = null,
    ayuda: String? = null,
    ultimo: Boolean = false
) {
    // Prefix and supporting-text slots get a composable only when their text is non-null. Any help
    // text also turns on the error state. The last field gets the Done key, and every other field
    // gets Next.
    OutlinedTextField(
        value = valor,
        onValueChange = alCambiar,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(etiqueta) },
        prefix = prefijo?.let { { Text(it, color = Colores.textoSuave) } },
        supportingText = ayuda?.let { { Text(it) } },
        isError = ayuda != null,
        keyboardOptions = KeyboardOptions(
            capitalization = mayusculas,
            keyboardType = teclado,
            imeAction = if (ultimo) ImeAction.Done else ImeAction.Next
        ),
        singleLine = true,
        shape = RoundedCornerShape(12.dp)
    )
}

// Los pasos de Raiz alrededor de cada pantalla: cada uno guarda lo suyo y Raiz pasa al siguiente.

@Composable
fun PantallaPresentacion() {
    // Both Saltar and Empezar end here, so the introduction is marked as seen whether it was
    // finished or skipped.
    Presentacion(alTerminar = { Datos.marcarPresentacionVista() })
}

@Composable
fun PantallaNombre() {
    PedirNombre()
}

@Composable
fun PantallaDireccion() {
    // Raiz pasa a la app en cuanto el perfil queda completo.
    FormularioDireccion(titulo = "¿Dónde te entregamos?", boton = "Guardar y empezar", alGuardar = {})
}

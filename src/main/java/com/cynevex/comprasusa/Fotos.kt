/*
 * Shows a list of image URLs in a full-screen black dialog, where the user swipes between pictures
 * and can zoom and pan each one. VisorFotos owns the pager and the close paths, and each page
 * renders FotoAmpliable. FotoAmpliable keeps its own scale and offset in remembered state and
 * applies them through a graphics layer. Zoom input is consumed only when several fingers are down
 * or the image is already enlarged, so a one-finger swipe at normal size still turns the page.
 */
package com.cynevex.comprasusa

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.calculatePan
import androidx.compose.foundation.gestures.calculateZoom
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import coil.compose.AsyncImage

/**
 * Visor de fotos a pantalla completa, con paginado entre las URLs
 * y contador de pagina cuando hay mas de una.
 */
@Composable
fun VisorFotos(
    urls: List<String>,
    inicial: Int,
    alCerrar: () -> Unit
) {
    BackHandler(onBack = alCerrar)
    Dialog(
        onDismissRequest = alCerrar,
        properties = DialogProperties(usePlatformDefaultWidth = false)
    ) {
        // The page count is read through a lambda, so it follows urls.size. inicial picks the page
        // shown first.
        val estado = rememberPagerState(initialPage = inicial, pageCount = { urls.size })
        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = estado, modifier = Modifier.fillMaxSize()) { pagina ->
                FotoAmpliable(urls[pagina])
            }
            IconButton(onClick = alCerrar, modifier = Modifier.align(Alignment.TopEnd).systemBarsPadding()) {
                Icon(Icons.Filled.Close, "Cerrar", tint = Color.White)
            }
            // The counter is 1-based and hidden for a single photo. For example, currentPage 0 of
            // three URLs shows "1/3".
            if (urls.size > 1) {
                Text(
                    "${estado.currentPage + 1}/${urls.size}",
                    modifier = Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 16.dp),
                    color = Color.White,
                    fontSize = 14.sp
                )
            }
        }
    }
}

@Composable
private fun FotoAmpliable(url: String) {
    var escala by remember { mutableFloatStateOf(1f) }
    var dx by remember { mutableFloatStateOf(0f) }
    var dy by remember { mutableFloatStateOf(0f) }
    AsyncImage(
        model = url,
        contentDescription = null,
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) {
                // A double tap toggles the zoom. If the image is enlarged, the scale and both
                // offsets go back to the start. Otherwise it jumps straight to 2.5 with the
                // current offsets.
                detectTapGestures(onDoubleTap = {
                    if (escala > 1f) { escala = 1f; dx = 0f; dy = 0f } else escala = 2.5f
                })
            }
            .pointerInput(Unit) {
                // Deteccion manual: solo consume el gesto con varios dedos o con zoom, asi el pager sigue pasando pagina.
                awaitEachGesture {
                    // requireUnconsumed = false lets the loop start even when another handler has
                    // already consumed the down event.
                    awaitFirstDown(requireUnconsumed = false)
                    do {
                        val evento = awaitPointerEvent()
                        // One finger at scale 1 falls through untouched, so the pager receives the
                        // swipe.
                        if (evento.changes.size > 1 || escala > 1f) {
                            // calculateZoom gives the ratio of finger spread since the last event.
                            // Scale 2 spread by 1.5 becomes 3, while 4 × 1.5 = 6 is clamped to 5.
                            // Pinching in at 1 stays at 1.
                            escala = (escala * evento.calculateZoom()).coerceIn(1f, 5f)
                            val pan = evento.calculatePan()
                            // Back at scale 1 the offsets are cleared, so the image recentres.
                            if (escala > 1f) { dx += pan.x; dy += pan.y } else { dx = 0f; dy = 0f }
                            // Consuming every change keeps the pager from scrolling during a pinch
                            // or pan.
                            evento.changes.forEach { it.consume() }
                        }
                    } while (evento.changes.any { it.pressed })
                }
            }
            .graphicsLayer { scaleX = escala; scaleY = escala; translationX = dx; translationY = dy },
        contentScale = ContentScale.Fit
    )
}

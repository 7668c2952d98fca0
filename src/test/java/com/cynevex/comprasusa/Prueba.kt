package com.cynevex.comprasusa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.Backend

/** Base de las pruebas: el backend sustituto, los datos guardados y MainActivity arrancada. */
@RunWith(RobolectricTestRunner::class)
abstract class Prueba {
    @get:Rule val compose = createEmptyComposeRule()
    val backend = Backend(claveAdmin = "clave-buena")
    val prefs = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("datos", Context.MODE_PRIVATE)
    lateinit var escenario: ActivityScenario<MainActivity>

    // Compose avisa de los cambios de estado desde un despachador estático que Robolectric puede dejar
    // parado al vaciar el hilo principal entre pruebas; este observador los avisa en cada prueba.
    private val avisos = Snapshot.registerGlobalWriteObserver { Handler(Looper.getMainLooper()).post { Snapshot.sendApplyNotifications() } }

    @Before fun arriba() {
        backend.iniciar()
        // Set before every launch, since some tests point it elsewhere.
        System.setProperty("comprasusa.api", backend.url)
        // Datos es un objeto: lo que no se guarda en preferencias vuelve a su valor inicial.
        Datos.saldo.value = 25.0; Datos.ordenes.clear(); Datos.recargas.clear(); Datos.favoritos.clear()
        // Set to false so arrancarEnApp waits for this launch's config load, not an earlier one.
        Datos.perfil.value = Perfil(); Datos.configCargada.value = false
    }

    @After fun abajo() { backend.parar(); avisos.dispose() }

    fun arrancar() { escenario = ActivityScenario.launch(MainActivity::class.java); compose.waitForIdle() }

    fun arrancarSinEsperar() = arrancarEnApp(esperar = false)

    /** Arranca con la sesión, la presentación y un perfil completo ya guardados: directo a la app. */
    fun arrancarEnApp(esperar: Boolean = true) {
        // commit writes synchronously, so the launch finds the session, presentation and profile
        // already saved.
        prefs.edit().putBoolean("sesion", true).putBoolean("presentacion", true).putString("perfil",
            JSONObject().put("nombre", "Ana").put("calle", "Gracia").put("numero", "12").put("telefono", "51234567")
                .toString()).commit()
        arrancar()
        if (esperar) compose.waitUntil(5000) { Datos.configCargada.value }
        compose.waitForIdle()
    }

    /** Pulsa el texto; lo que cae fuera de la pantalla (320×470 dp) se desplaza antes a la vista. */
    fun pulsar(texto: String) = compose.onNodeWithText(texto).apply { runCatching { performScrollTo() } }.performClick()
        .also { compose.waitForIdle() }

    fun web(): WebView {
        var w: WebView? = null
        // Depth-first search over the views. If there are several WebViews, the last one found
        // wins.
        fun buscar(v: View) { if (v is WebView) w = v else if (v is ViewGroup) (0 until v.childCount).forEach { buscar(v.getChildAt(it)) } }
        escenario.onActivity { buscar(it.window.decorView) }
        // Throws if the activity has no WebView.
        return w!!
    }

    /** Pulsa una píldora de Inicio, desplazando antes su fila hasta ella. */
    fun pildora(texto: String) {
        // Takes the first node that can scroll to an index to be the pill row.
        compose.onAllNodes(hasScrollToIndexAction())[0].performScrollToNode(hasText(texto)); pulsar(texto)
    }

    fun atras() = escenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }.also { compose.waitForIdle() }

    fun urlCargada(): String = shadowOf(web()).lastLoadedUrl

    /** Un mensaje de la capa, por el puente `Capa` del WebView como lo manda capa.js. */
    fun capa(mensaje: String) {
        val puente = shadowOf(web()).getJavascriptInterface("Capa")
        // Reflection, because the bridge's class is not visible to the test. isAccessible lets a
        // non-public class be invoked.
        puente.javaClass.getMethod("postMessage", String::class.java).apply { isAccessible = true }.invoke(puente, mensaje)
        compose.waitForIdle()
    }
}

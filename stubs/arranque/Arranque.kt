/*
 * Arranque de la app en esta máquina, sin Android: Robolectric hace de anfitrión. Levanta el
 * backend sustituto (stubs/backend) en 127.0.0.1, apunta la app a él, abre MainActivity, imprime
 * los textos de la pantalla y guarda una captura en target/pantalla.png.
 */
package stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.cynevex.comprasusa.MainActivity
import java.io.File
import kotlin.system.exitProcess
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Arranque {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun arrancar() {
        val backend = Backend(claveAdmin = System.getProperty("comprasusa.clave")).iniciar()
        System.setProperty("comprasusa.api", backend.url)
        ActivityScenario.launch(MainActivity::class.java).onActivity { actividad ->
            compose.waitForIdle()
            compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
                .flatMap { it.config[SemanticsProperties.Text] }.forEach { println(it) }
            val vista = actividad.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            File("target/pantalla.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        backend.parar()
    }
}

fun main() {
    val resultado = JUnitCore.runClasses(Arranque::class.java)
    resultado.failures.forEach { println(it.trace) }
    exitProcess(if (resultado.wasSuccessful()) 0 else 1)
}

/*
 * Entry activity: turns on edge-to-edge with transparent dark system bars, calls Datos.cargar,
 * then sets the themed Raiz content.
 */
package com.cynevex.comprasusa

import android.graphics.Color
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge(SystemBarStyle.dark(Color.TRANSPARENT), SystemBarStyle.dark(Color.TRANSPARENT))
        // Runs before setContent, so Raiz first reads Datos after this call.
        Datos.cargar(this)
        setContent { TemaApp { Raiz() } }
    }
}

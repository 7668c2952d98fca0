/*
 * Bottom navigation tabs as an enum: each entry pairs a visible title with an outlined icon and a
 * filled variant, which the tab bar can swap when the tab is active.
 */
package com.cynevex.comprasusa

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.GridView
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Inventory2
import androidx.compose.material.icons.outlined.Person
import androidx.compose.ui.graphics.vector.ImageVector

/** Las cinco pestañas de la navegación inferior. */
enum class Pestana(val titulo: String, val icono: ImageVector, val iconoActivo: ImageVector) {
    /**
     * Declaration order fixes each tab's ordinal and its position in entries.
     */
    INICIO("Inicio", Icons.Outlined.Home, Icons.Filled.Home),
    CATEGORIAS("Categorías", Icons.Outlined.GridView, Icons.Filled.GridView),
    ORDENES("Órdenes", Icons.Outlined.Inventory2, Icons.Filled.Inventory2),
    /**
     * Unlike the other tabs, the outlined and filled icons here have different names:
     * ChatBubbleOutline and ChatBubble.
     */
    CHAT("Chat", Icons.Outlined.ChatBubbleOutline, Icons.Filled.ChatBubble),
    CUENTA("Cuenta", Icons.Outlined.Person, Icons.Filled.Person)
}

package com.cynevex.comprasusa

/** Un nodo del mapa de categorías. */
data class Nodo(val id: Int, val padre: Int, val nombre: String, val emoji: String = "")

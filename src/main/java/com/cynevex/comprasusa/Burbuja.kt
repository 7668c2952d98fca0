package com.cynevex.comprasusa

/**
 * Burbujas de filtro: todo, ofertas o una categoría concreta ([Nodo]).
 */
sealed class Burbuja {
    object Todo : Burbuja()
    object Ofertas : Burbuja()
    data class Cat(val c: Nodo) : Burbuja()
}

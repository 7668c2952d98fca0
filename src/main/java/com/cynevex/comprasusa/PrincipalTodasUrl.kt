package com.cynevex.comprasusa

// URL de "Todas": el catálogo principal

internal object PrincipalTodasUrl : () -> String {
    override fun invoke(): String {
        // Rebuilt on every call, so it follows changes to the main catalogue.
        return Tienda.urlCatalogo(Datos.catalogoPrincipal())
    }
}

package com.velvemex.shared

/** Endereco fixo do backend. */
object Servidor {
    /**
     * There is no trailing slash, so any appended path must supply its own leading slash.
     */
    const val BASE_URL = "https://api.servidor.example"

    /** BASE_URL, ou a propriedade de sistema servidor.url quando definida (ex.: o stand-in local). */
    val url: String get() = System.getProperty("servidor.url") ?: BASE_URL
}

package com.velvemex.shared

/** Endereco fixo do backend. */
object Servidor {
    /**
     * There is no trailing slash, so any appended path must supply its own leading slash.
     */
    const val BASE_URL = "https://api.servidor.example"
}

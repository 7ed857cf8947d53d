package com.velvemex.shared

/** Um aplicativo que pode ser bloqueado (nome amigavel + package name). */
data class BlockableApp(
    val nome: String,
    val pacote: String
)

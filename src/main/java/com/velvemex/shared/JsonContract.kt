package com.velvemex.shared

/** Nomes de campos da API de tarefas, centralizados em um so lugar. */
object JsonContract {
    /**
     * These are exact, case-sensitive JSON keys. Changing a value changes the field name on the
     * wire.
     */
    const val FIELD_TITULO = "titulo"
    const val FIELD_DESCRICAO = "descricao"
    const val FIELD_STATUS = "status"
    const val FIELD_BLOCKED_PACKAGES = "blockedPackages"
    const val FIELD_CREATED_AT = "createdAt"
    const val FIELD_UPDATED_AT = "updatedAt"
}

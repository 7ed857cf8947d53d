/*
 * Holds one task and converts it to and from a string-keyed map. toMap leaves out the id, which
 * fromMap receives as a separate argument.
 */
package com.velvemex.shared

/** Uma tarefa. */
data class TaskItem(
    val id: String = "",
    val titulo: String = "",
    val descricao: String = "",
    val status: TaskStatus = TaskStatus.PENDENTE,
    val createdAt: Long = 0,
    val updatedAt: Long = 0,
) {
    fun toMap(): Map<String, Any> = mapOf(
        "titulo" to titulo,
        "descricao" to descricao,
        "status" to status.name,
        "createdAt" to createdAt,
        "updatedAt" to updatedAt,
    )

    companion object {
        // Each field falls back to a default when its value is absent or has the wrong type: text
        // becomes empty and timestamps become 0. An unknown status name such as "FEITA" becomes
        // PENDENTE, because the valueOf exception is caught.
        fun fromMap(id: String, data: Map<String, Any?>): TaskItem = TaskItem(
            id = id,
            titulo = (data["titulo"] as? String).orEmpty(),
            descricao = (data["descricao"] as? String).orEmpty(),
            status = (data["status"] as? String)
                ?.let { runCatching { TaskStatus.valueOf(it) }.getOrNull() }
                ?: TaskStatus.PENDENTE,
            createdAt = (data["createdAt"] as? Number)?.toLong() ?: 0L,
            updatedAt = (data["updatedAt"] as? Number)?.toLong() ?: 0L,
        )
    }
}

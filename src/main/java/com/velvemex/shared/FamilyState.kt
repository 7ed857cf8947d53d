package com.velvemex.shared

/** Estado vindo do servidor: tarefas + apps que devem ficar bloqueados. */
data class FamilyState(
    val codigo: String,
    val blockedPackages: List<String>,
    val tarefas: List<TaskItem>
)

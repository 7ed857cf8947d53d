package com.velvemex.shared

/**
 * Ciclo de vida de cada tarefa.
 * Enquanto houver uma tarefa não APROVADA, o celular fica bloqueado.
 */
enum class TaskStatus {
    /**
     * Every status except APROVADA keeps the phone blocked, so a new status also blocks unless it
     * is approved.
     */
    PENDENTE,               // ainda não feita
    AGUARDANDO_APROVACAO,   // esperando revisão
    APROVADA,               // aprovada: não impede o desbloqueio
    RECUSADA,               // não passou
}

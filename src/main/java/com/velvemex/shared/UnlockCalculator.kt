package com.velvemex.shared

/**
 * Regra central do desbloqueio.
 *
 * O celular fica bloqueado enquanto houver PELO MENOS UMA tarefa NÃO APROVADA.
 * Para liberar, todas as tarefas do quadro têm de estar aprovadas. Tarefas com
 * status PENDENTE, AGUARDANDO_APROVACAO ou RECUSADA mantêm o app BLOQUEADO.
 * Funções puras (sem Android).
 */
object UnlockCalculator {

    /** O celular está bloqueado enquanto houver qualquer tarefa não aprovada? */
    fun isBlocked(tasks: List<TaskItem>): Boolean =
        tasks.any { it.status != TaskStatus.APROVADA }

    /** Quantas tarefas ainda faltam serem aprovadas? */
    fun pendingCount(tasks: List<TaskItem>): Int =
        tasks.count { it.status != TaskStatus.APROVADA }

    /** Tarefas que a administração precisa revisar. */
    fun awaitingApproval(tasks: List<TaskItem>): List<TaskItem> =
        tasks.filter { it.status == TaskStatus.AGUARDANDO_APROVACAO }
}

/*
 * Pins down UnlockCalculator's rules: apps stay blocked while any task is not APROVADA, and no
 * tasks means unblocked. pendingCount counts every non-approved task, while awaitingApproval keeps
 * only AGUARDANDO_APROVACAO tasks in list order.
 */
package com.velvemex.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class UnlockCalculatorTest {

    private fun tarefas(vararg status: TaskStatus) =
        status.mapIndexed { i, s -> TaskItem(id = "t$i", status = s) }

    @Test
    fun blockedWhileAnyTaskIsNotApproved() {
        assertFalse(UnlockCalculator.isBlocked(emptyList()))
        assertFalse(UnlockCalculator.isBlocked(tarefas(TaskStatus.APROVADA, TaskStatus.APROVADA)))
        for (s in TaskStatus.values().filter { it != TaskStatus.APROVADA }) {
            assertTrue(s.name, UnlockCalculator.isBlocked(tarefas(TaskStatus.APROVADA, s)))
        }
    }

    @Test
    fun countsWhatIsMissingAndListsWhatAwaitsApproval() {
        val lista = tarefas(
            TaskStatus.PENDENTE, TaskStatus.AGUARDANDO_APROVACAO, TaskStatus.APROVADA,
            TaskStatus.RECUSADA, TaskStatus.AGUARDANDO_APROVACAO,
        )
        // Five tasks with one APROVADA give 4, so RECUSADA counts as missing too.
        assertEquals(4, UnlockCalculator.pendingCount(lista))
        assertEquals(listOf("t1", "t4"), UnlockCalculator.awaitingApproval(lista).map { it.id })
        assertEquals(0, UnlockCalculator.pendingCount(emptyList()))
    }
}

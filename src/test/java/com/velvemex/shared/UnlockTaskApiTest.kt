/*
 * Sends every UnlockTaskApi request to an in-process BackendStub on a fresh port per test, then
 * checks the errors. An HTTP failure becomes ApiException carrying the status, familiaExiste
 * answers false for a 404, and a stopped server surfaces as IOException.
 */
package com.velvemex.shared

import com.velvemex.stubs.BackendStub
import java.io.IOException
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class UnlockTaskApiTest {

    private val backend = BackendStub().start()
    private val api = UnlockTaskApi(backend.url)

    @After
    fun parar() = backend.stop()

    @Test
    fun everyCallWorksAgainstTheBackend() {
        val codigo = api.criarFamilia()
        assertTrue(api.familiaExiste(codigo))
        val lavar = api.criarTarefa(codigo, "Lavar a louca", "depois do \"almoco\"")
        // A new task starts PENDENTE with updatedAt equal to createdAt, and the quotes in its
        // description survive the round trip.
        assertEquals(TaskItem(lavar.id, "Lavar a louca", "depois do \"almoco\"", TaskStatus.PENDENTE,
            lavar.createdAt, lavar.createdAt), lavar)
        val ler = api.criarTarefa(codigo, "Ler", "")
        api.salvarAppsBloqueados(codigo, listOf("com.whatsapp", "com.roblox.client"))
        val aprovada = api.definirStatus(codigo, lavar.id, TaskStatus.APROVADA)
        assertEquals(TaskStatus.APROVADA, aprovada.status)
        api.excluirTarefa(codigo, ler.id)

        val estado = api.obterEstado(codigo)
        assertEquals(codigo, estado.codigo)
        assertEquals(listOf("com.whatsapp", "com.roblox.client"), estado.blockedPackages)
        // The state keeps the blocked list in the order it was saved and holds only the approved
        // task once the other was deleted.
        assertEquals(listOf(aprovada), estado.tarefas)
    }

    @Test
    fun httpErrorsGiveApiExceptionAndOnly404MeansNoFamily() {
        assertFalse(api.familiaExiste("NAOHA1"))
        assertEquals(404, assertThrows(ApiException::class.java) { api.obterEstado("NAOHA1") }.httpStatus)
        val codigo = api.criarFamilia()
        assertEquals(404, assertThrows(ApiException::class.java) {
            api.definirStatus(codigo, "nenhuma", TaskStatus.APROVADA)
        }.httpStatus)
        backend.stop()
        assertThrows(IOException::class.java) { api.familiaExiste(codigo) }
    }
}

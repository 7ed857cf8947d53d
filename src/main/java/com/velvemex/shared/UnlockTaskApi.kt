/*
 * Wraps the family backend in blocking calls, each sending one HTTP request through request. That
 * method opens a new connection, writes an optional JSON body and throws ApiException for any
 * status outside 200..299. Replies are parsed by JsonMin and the companion parsers, which build
 * tasks through TaskItem.fromMap, so absent fields become defaults.
 */
package com.velvemex.shared

import java.net.HttpURLConnection
import java.net.URL

/**
 * Cliente HTTP da API própria do UnlockTask.
 *
 * Endpoints usados:
 *   POST /familias                          -> { codigo }
 *   GET  /familias/:codigo                  -> FamilyState (404 se não existe)
 *   POST /familias/:codigo/tarefas          { titulo, descricao } -> tarefa
 *   PUT  /familias/:codigo/tarefas/:id      { status } -> tarefa
 *   DELETE /familias/:codigo/tarefas/:id
 *   PUT  /familias/:codigo/apps-bloqueados  { packages }
 *
 * Métodos BLOQUEANTES: devem ser chamados fora da thread principal.
 */
class UnlockTaskApi(
    private val baseUrl: String = Servidor.url,
) {

    fun criarFamilia(): String {
        val corpo = request("POST", "/familias")
        // A reply without a string codigo becomes an ApiException with status 0, which sets it
        // apart from HTTP failures.
        return JsonMin.parseObject(corpo)["codigo"] as? String
            ?: throw ApiException(0, "servidor nao retornou o codigo")
    }

    fun obterEstado(codigo: String): FamilyState =
        parseFamilyState(request("GET", "/familias/$codigo"))

    /** Existe mesmo? true / false (404) / relança a ApiException nos demais casos. */
    fun familiaExiste(codigo: String): Boolean = try {
        obterEstado(codigo); true
    } catch (e: ApiException) {
        // Only a 404 maps to false. Any other ApiException, such as a 500, propagates, so an
        // outage is not read as a missing family.
        if (e.httpStatus == 404) false else throw e
    }

    fun criarTarefa(codigo: String, titulo: String, descricao: String): TaskItem {
        val corpo = JsonMin.obj("titulo" to titulo, "descricao" to descricao)
        return parseTask(request("POST", "/familias/$codigo/tarefas", corpo))
    }

    fun definirStatus(codigo: String, tarefaId: String, status: TaskStatus): TaskItem =
        parseTask(request(
            "PUT", "/familias/$codigo/tarefas/$tarefaId",
            JsonMin.obj("status" to status.name),
        ))

    fun excluirTarefa(codigo: String, tarefaId: String) {
        request("DELETE", "/familias/$codigo/tarefas/$tarefaId")
    }

    fun salvarAppsBloqueados(codigo: String, packages: List<String>) {
        // The body is assembled as a string around the JsonMin.arr output rather than through
        // JsonMin.obj.
        val corpo = """{"packages":${JsonMin.arr(packages)}}"""
        request("PUT", "/familias/$codigo/apps-bloqueados", corpo)
    }

    // --- transporte: GET/DELETE sem corpo; POST/PUT com corpo JSON ---
    private fun request(method: String, path: String, body: String? = null): String {
        val conexao = URL(baseUrl + path).openConnection() as HttpURLConnection
        try {
            conexao.requestMethod = method
            // Ten seconds to connect and fifteen to read limit how long a blocked caller thread
            // waits.
            conexao.connectTimeout = 10_000
            conexao.readTimeout = 15_000
            conexao.setRequestProperty("Accept", "application/json")
            if (body != null) {
                conexao.doOutput = true
                conexao.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                conexao.outputStream.use { it.write(body.toByteArray(Charsets.UTF_8)) }
            }
            val status = conexao.responseCode
            // Non-2xx replies carry their body on errorStream, which may be null. Reading
            // inputStream for those statuses would throw instead.
            val fluxo = if (status in 200..299) conexao.inputStream else conexao.errorStream
            // A null stream or an empty reply yields an empty string, which the parsing callers
            // receive as is.
            val texto = fluxo?.bufferedReader()?.use { it.readText() } ?: ""
            if (status !in 200..299)
                // Only the first 300 characters of the error body go into the message, so a long
                // error page does not bloat the exception text.
                throw ApiException(status, "HTTP $status em $path: ${texto.take(300)}")
            return texto
        } finally {
            conexao.disconnect()
        }
    }

    companion object {
        /** Parse puro: JSON do backend -> [FamilyState]. */
        fun parseFamilyState(json: String): FamilyState {
            val o = JsonMin.parseObject(json)
            val pacotes = (o["blockedPackages"] as? List<*>)
                ?.filterIsInstance<String>() ?: emptyList()
            // Entries that are not maps are dropped. Each remaining task takes its id from its own
            // "id" field, or an empty string if that field is absent.
            val tarefas = (o["tarefas"] as? List<*>)
                ?.mapNotNull { it as? Map<String, Any?> }
                ?.map { tarefaMap -> TaskItem.fromMap(tarefaMap["id"] as? String ?: "", tarefaMap) }
                ?: emptyList()
            return FamilyState(o["codigo"] as? String ?: "", pacotes, tarefas)
        }

        fun parseTask(json: String): TaskItem {
            val o = JsonMin.parseObject(json)
            return TaskItem.fromMap(o["id"] as? String ?: "", o)
        }
    }
}

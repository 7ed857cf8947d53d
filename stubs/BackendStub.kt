// Stand-in for the family backend, which can't be had here: the six endpoints in UnlockTaskApi's
// header, families and tasks kept in memory, on 127.0.0.1 (com.sun.net.httpserver). Tests start it
// in-process on a free port; main() starts it on a given one.
package com.velvemex.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.velvemex.shared.JsonMin
import com.velvemex.shared.TaskItem
import com.velvemex.shared.TaskStatus
import java.net.InetSocketAddress
import java.util.UUID

class BackendStub(porta: Int = 0) {

    private class Familia(val codigo: String) {
        var pacotes: List<String> = emptyList()
        val tarefas = LinkedHashMap<String, TaskItem>()
    }

    private val familias = HashMap<String, Familia>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", porta), 0)

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { responder(it) }
    }

    fun start(): BackendStub = apply { server.start() }

    fun stop() = server.stop(0)

    private fun responder(troca: HttpExchange) {
        val (status, corpo) = try {
            rota(troca.requestMethod, troca.requestURI.path.trim('/').split('/'),
                troca.requestBody.reader().readText())
        } catch (e: Exception) {
            400 to JsonMin.obj("erro" to (e.message ?: "requisicao invalida"))
        }
        val bytes = corpo.toByteArray()
        troca.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        troca.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        troca.responseBody.use { it.write(bytes) }
    }

    private fun rota(metodo: String, p: List<String>, corpo: String): Pair<Int, String> {
        if (p[0] != "familias") return NAO_EXISTE
        if (p.size == 1 && metodo == "POST") {
            val codigo = generateSequence { UUID.randomUUID().toString().take(6).uppercase() }
                .first { it !in familias }
            familias[codigo] = Familia(codigo)
            return 200 to JsonMin.obj("codigo" to codigo)
        }
        val f = familias[p[1]] ?: return NAO_EXISTE
        val agora = System.currentTimeMillis()
        return when {
            p.size == 2 && metodo == "GET" -> 200 to estado(f)
            p.size == 3 && p[2] == "apps-bloqueados" && metodo == "PUT" -> {
                f.pacotes = (JsonMin.parseObject(corpo)["packages"] as List<*>).map { it as String }
                200 to estado(f)
            }
            p.size == 3 && p[2] == "tarefas" && metodo == "POST" -> {
                val dados = JsonMin.parseObject(corpo)
                val t = TaskItem(UUID.randomUUID().toString(), dados["titulo"] as String,
                    dados["descricao"] as? String ?: "", TaskStatus.PENDENTE, agora, agora)
                f.tarefas[t.id] = t
                200 to tarefa(t)
            }
            p.size == 4 && p[2] == "tarefas" && p[3] in f.tarefas && metodo == "PUT" -> {
                val status = TaskStatus.valueOf(JsonMin.parseObject(corpo)["status"] as String)
                val t = f.tarefas.getValue(p[3]).copy(status = status, updatedAt = agora)
                f.tarefas[t.id] = t
                200 to tarefa(t)
            }
            p.size == 4 && p[2] == "tarefas" && metodo == "DELETE" ->
                if (f.tarefas.remove(p[3]) != null) 204 to "" else NAO_EXISTE
            else -> NAO_EXISTE
        }
    }

    private fun estado(f: Familia) =
        """{"codigo":${JsonMin.quote(f.codigo)},"blockedPackages":${JsonMin.arr(f.pacotes)},""" +
            """"tarefas":${f.tarefas.values.joinToString(",", "[", "]") { tarefa(it) }}}"""

    private fun tarefa(t: TaskItem) = (mapOf("id" to t.id) + t.toMap()).entries
        .joinToString(",", "{", "}") { (k, v) ->
            JsonMin.quote(k) + ":" + if (v is String) JsonMin.quote(v) else v.toString()
        }

    private companion object {
        val NAO_EXISTE = 404 to JsonMin.obj("erro" to "nao encontrado")
    }
}

/** Inicia o stand-in em 127.0.0.1; argumento: a porta (padrao 8080). */
fun main(args: Array<String>) {
    val backend = BackendStub(args.firstOrNull()?.toInt() ?: 8080).start()
    println("Backend stand-in em ${backend.url}")
}

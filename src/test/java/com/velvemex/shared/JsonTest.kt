/*
 * Exercises JsonMin's writer and parser, plus the map conversions of TaskItem and UnlockTaskApi.
 * The writer must escape quotes, backslashes and control characters. The parser must give Double
 * for numbers, maps for objects and lists for arrays. Malformed text must raise ApiException with
 * httpStatus 0.
 */
package com.velvemex.shared

import org.junit.Assert.assertEquals
import org.junit.Assert.fail
import org.junit.Test

class JsonTest {

    @Test
    fun writesEscapedObjectsArraysAndStrings() {
        // obj puts a comma and a space between pairs but no space after the colon, and leaves
        // non-ASCII letters unescaped.
        assertEquals("""{"titulo":"Lição \"1\"", "descricao":"a\\b\n"}""",
            JsonMin.obj("titulo" to "Lição \"1\"", "descricao" to "a\\b\n"))
        assertEquals("""["com.a", "com.b"]""", JsonMin.arr(listOf("com.a", "com.b")))
        assertEquals("[]", JsonMin.arr(emptyList()))
        assertEquals("\"\\t\\r\\b\\f\\u0001\"", JsonMin.quote("\t\r\b\u000C\u0001"))
    }

    @Test
    fun parsesWhatItWritesAndEveryValueKind() {
        val texto = """ { "a" : [1, -2.5e1, true, false, null, {}], "b": "x\u00e9\/\"", "a2": [] } """
        assertEquals(
            mapOf("a" to listOf(1.0, -25.0, true, false, null, emptyMap<String, Any?>()),
                "b" to "xé/\"", "a2" to emptyList<Any?>()),
            JsonMin.parseObject(texto))
        val escrito = JsonMin.obj("k" to "\"\\\n\t\u0002ç")
        assertEquals(mapOf("k" to "\"\\\n\t\u0002ç"), JsonMin.parse(escrito))
    }

    @Test
    fun malformedInputThrowsApiExceptionWithStatusZero() {
        // Each input is cut short or has a stray or missing separator; status 0 marks a parse
        // failure, not an HTTP reply.
        val ruins = listOf("", "   ", "[1,]", """{"a":1,}""", """{"a" 1}""", "\"abc", "\"a\\",
            "tru", "nul", "-", "{", """{"a":1""", "[1 2]")
        for (texto in ruins) {
            try {
                JsonMin.parse(texto)
                fail("aceitou: $texto")
            } catch (e: ApiException) {
                assertEquals(texto, 0, e.httpStatus)
            }
        }
        try {
            JsonMin.parseObject("[1]")
            fail("raiz lista aceita")
        } catch (e: ApiException) {
            assertEquals(0, e.httpStatus)
        }
    }

    @Test
    fun taskItemMapsBothWaysWithDefaults() {
        val t = TaskItem("id1", "Lavar", "a louca", TaskStatus.RECUSADA, 10L, 20L)
        // toMap leaves out the id, so fromMap takes it as a separate argument.
        assertEquals(t, TaskItem.fromMap("id1", t.toMap()))
        assertEquals(null, t.toMap()["id"])
        // Wrongly typed fields fall back to defaults, an unknown status becomes PENDENTE, and a
        // createdAt of 1234.9 is truncated to 1234.
        assertEquals(
            TaskItem("x", "", "", TaskStatus.PENDENTE, 1234L, 0L),
            TaskItem.fromMap("x", mapOf("titulo" to 5, "status" to "OUTRO", "createdAt" to 1234.9)))
    }

    @Test
    fun parsesFamilyStateAndTask() {
        // Non-string package entries and non-object task entries are dropped, and a task with no
        // id gets an empty id.
        val estado = UnlockTaskApi.parseFamilyState(
            """{"codigo":"AB12","blockedPackages":["com.a",3,"com.b"],"tarefas":[
               {"id":"1","titulo":"T","descricao":"D","status":"APROVADA","createdAt":5,"updatedAt":6},
               "lixo", {"titulo":"sem id"}]}""")
        assertEquals("AB12", estado.codigo)
        assertEquals(listOf("com.a", "com.b"), estado.blockedPackages)
        assertEquals(
            listOf(TaskItem("1", "T", "D", TaskStatus.APROVADA, 5, 6), TaskItem("", "sem id")),
            estado.tarefas)
        assertEquals(FamilyState("", emptyList(), emptyList()), UnlockTaskApi.parseFamilyState("{}"))
        assertEquals(TaskItem("9", "X", status = TaskStatus.AGUARDANDO_APROVACAO),
            UnlockTaskApi.parseTask("""{"id":"9","titulo":"X","status":"AGUARDANDO_APROVACAO"}"""))
    }
}

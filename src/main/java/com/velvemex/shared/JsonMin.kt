/*
 * Builds JSON text from string pairs and string lists, and reads JSON text into plain Kotlin
 * values: objects become order-keeping maps, arrays become lists, numbers always become Double,
 * and true, false and null map to Boolean and null. Reading goes through a private Parser that
 * holds one cursor, pos, over the input. parseValue looks at the next non-blank character and
 * hands off to a helper, which advances pos past what it read and calls parseValue again for
 * nested values. Every read error is thrown as ApiException with status 0.
 */
package com.velvemex.shared

/**
 * Serializador/leitor de JSON minusculo, sem dependencias. O app trabalha so com:
 *   - objetos com valores texto (montar o corpo do POST e parsear erro);
 *   - objetos com valores heterogenios (parsear a resposta da API).
 */
object JsonMin {

    /** Monta um objeto JSON com apenas campos texto: {"titulo":"...","descricao":"..."} */
    fun obj(vararg pairs: Pair<String, String>): String =
        pairs.joinToString(prefix = "{", postfix = "}") { (chave, valor) ->
            "${quote(chave)}:${quote(valor)}"
        }

    /** Monta um array de strings: ["com.a","com.b"] */
    fun arr(items: List<String>): String =
        items.joinToString(prefix = "[", postfix = "]") { quote(it) }

    /** Coloca aspas e escapa um texto segundo o padrao JSON. */
    fun quote(texto: String): String {
        val sb = StringBuilder(texto.length + 2)
        sb.append('"')
        for (c in texto) {
            when (c) {
                '"' -> sb.append("\\\"")
                '\\' -> sb.append("\\\\")
                '\n' -> sb.append("\\n")
                '\r' -> sb.append("\\r")
                '\t' -> sb.append("\\t")
                '\b' -> sb.append("\\b")
                '\u000C' -> sb.append("\\f")
                else -> if (c.code < 0x20) {
                    sb.append(String.format("\\u%04x", c.code))
                } else {
                    sb.append(c)
                }
            }
        }
        sb.append('"')
        return sb.toString()
    }

    /** Le um texto JSON e garante que a raiz e um objeto. */
    fun parseObject(texto: String): Map<String, Any?> {
        // The root value is parsed first; a root that is not an object, such as [1], then fails
        // the cast and is reported as an ApiException with status 0.
        val valor = Parser(texto).parseValue()
        @Suppress("UNCHECKED_CAST")
        return valor as? Map<String, Any?>
            ?: throw ApiException(0, "resposta do servidor nao e um objeto JSON")
    }

    /** Le um texto JSON e devolve o resultado (objeto, lista, texto, numero, booleano ou null). */
    fun parse(texto: String): Any? = Parser(texto).parseValue()

    /** Parser recursivo simples para o subconjunto de JSON usado pelo app. */
    private class Parser(private val s: String) {
        // Index of the next unread character, shared by all helpers; each helper leaves it just
        // past what it consumed.
        private var pos = 0

        fun parseValue(): Any? {
            skipWs()
            if (pos >= s.length) throw ApiException(0, "JSON vazio")
            // The first character picks the value type; anything unmatched, such as '}' where a
            // value is due, goes to parseNumberValue, which throws because it reads no number
            // characters.
            return when (s[pos]) {
                '{' -> parseObjectValue()
                '[' -> parseArrayValue()
                '"' -> parseStringValue()
                't' -> { esperar("true"); true }
                'f' -> { esperar("false"); false }
                'n' -> { esperar("null"); null }
                else -> parseNumberValue()
            }
        }

        private fun parseObjectValue(): Map<String, Any?> {
            val resultado = LinkedHashMap<String, Any?>()
            consumir('{')
            skipWs()
            // An empty object returns at once, since the loop below requires a key before any '}'.
            if (olhar() == '}') { pos++; return resultado }
            while (true) {
                skipWs()
                val chave = parseStringValue()
                skipWs()
                consumir(':')
                // A repeated key overwrites the earlier value but keeps the position where it
                // first appeared in the LinkedHashMap.
                resultado[chave] = parseValue()
                skipWs()
                // After each member only ',' or '}' may follow; a trailing comma leads into
                // parseStringValue, which then fails on the missing quote.
                when (olhar()) {
                    ',' -> pos++
                    '}' -> { pos++; return resultado }
                    else -> throw ApiException(0, "JSON malformado perto da posicao $pos")
                }
            }
        }

        private fun parseArrayValue(): List<Any?> {
            val resultado = mutableListOf<Any?>()
            consumir('[')
            skipWs()
            if (olhar() == ']') { pos++; return resultado }
            while (true) {
                resultado += parseValue()
                skipWs()
                when (olhar()) {
                    ',' -> pos++
                    ']' -> { pos++; return resultado }
                    else -> throw ApiException(0, "JSON malformado perto da posicao $pos")
                }
            }
        }

        private fun parseStringValue(): String {
            consumir('"')
            val sb = StringBuilder()
            while (true) {
                if (pos >= s.length) throw ApiException(0, "string JSON nao terminada")
                // The cursor advances before the character is examined, so the closing quote is
                // already consumed when the string is returned.
                val c = s[pos++]
                when (c) {
                    '"' -> return sb.toString()
                    '\\' -> {
                        if (pos >= s.length) throw ApiException(0, "string JSON nao terminada")
                        when (val escapado = s[pos++]) {
                            '"' -> sb.append('"')
                            '\\' -> sb.append('\\')
                            '/' -> sb.append('/')
                            'n' -> sb.append('\n')
                            'r' -> sb.append('\r')
                            't' -> sb.append('\t')
                            'b' -> sb.append('\b')
                            'f' -> sb.append('\u000C')
                            'u' -> {
                                val hex = s.substring(pos, (pos + 4).coerceAtMost(s.length))
                                sb.append(hex.toIntOrNull(16)?.toChar() ?: '?')
                                pos += hex.length
                            }
                            else -> sb.append(escapado)
                        }
                    }
                    else -> sb.append(c)
                }
            }
        }

        private fun parseNumberValue(): Double {
            val inicio = pos
            while (pos < s.length && s[pos] in "-0123456789.eE+") pos++
            val numero = s.substring(inicio, pos)
            return numero.toDoubleOrNull()
                ?: throw ApiException(0, "numero JSON invalido na posicao $inicio")
        }

        private fun esperar(literal: String) {
            // regionMatches returns false instead of throwing when the input is too short, so a
            // cut-off tru is reported as malformed.
            if (!s.regionMatches(pos, literal, 0, literal.length)) {
                throw ApiException(0, "JSON malformado perto da posicao $pos")
            }
            pos += literal.length
        }

        // Peeks without advancing; reaching the end here means the input stopped inside an object
        // or array.
        private fun olhar(): Char {
            if (pos >= s.length) throw ApiException(0, "JSON terminou de repente")
            return s[pos]
        }

        private fun consumir(esperado: Char) {
            skipWs()
            if (olhar() != esperado) throw ApiException(0, "esperava '$esperado' na posicao $pos")
            pos++
        }

        private fun skipWs() {
            while (pos < s.length && s[pos] in " \t\n\r") pos++
        }
    }
}

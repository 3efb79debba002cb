// Stand-in of the uni-app runtime (io.dcloud.uts), which the host app provides in real use.
// The runtime hands such an object to JavaScript as a JSON object of its fields; toString gives that form.
package io.dcloud.uts

open class UTSJSONObject {
    override fun toString(): String {
        val classes = generateSequence<Class<*>>(javaClass) { it.superclass }.takeWhile { it != UTSJSONObject::class.java }
        val fields = classes.toList().reversed().flatMap { it.declaredFields.filter { field -> !field.isSynthetic && '$' !in field.name } }
        return fields.joinToString(",", "{", "}") { field ->
            field.isAccessible = true
            "${quote(field.name)}:${value(field.get(this))}"
        }
    }

    private fun value(value: Any?): String = when (value) {
        null, is Number, is Boolean, is UTSJSONObject -> value.toString()
        else -> quote(value.toString())
    }

    private fun quote(text: String): String =
        "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\""
}

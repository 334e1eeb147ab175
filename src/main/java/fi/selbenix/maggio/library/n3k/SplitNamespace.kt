package fi.selbenix.maggio.library.n3k

/**
 * A [SplitNamespace] object is made of two parts: [localValues],
 * which represents values that can be written, and [constants], which represents values that are
 * immutable. Reads look in [localValues] first and fall back to [constants].
 */

class SplitNamespace(val constants: EvaluationNamespace, localValues: Map<String, Any?> = mapOf()) :
    EvaluationNamespaceWritable {

    private var localValues: MutableMap<String, Any?> = localValues.toMutableMap()

    /**
     * A local value of null falls through to constants, so setting a name to null does not hide a
     * constant with that name.
     */
    override fun get(name: String): Any? = localValues.get(name) ?: constants.get(name)

    val allLocalValues: Map<String, Any?>
        get() = localValues

    fun putAll(map: Map<String, Any?>) {
        localValues.putAll(map)
    }

    override fun set(name: String, value: Any?) {
        localValues[name] = value
    }

    override fun copy(): SplitNamespace {
        val copyLocalValues = localValues.copyMutableMap()
        // Writable constants get their own copy. Read-only constants are shared between both
        // namespaces.
        val writableConstants = constants as? EvaluationNamespaceWritable
        return SplitNamespace(writableConstants?.copy() ?: constants, copyLocalValues)
    }
}
